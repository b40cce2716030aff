/*
 * Holds a proto3 request for publishing a story and the adapter that turns it into protocol buffer
 * bytes and back. A request carries a kind, text fields, nested message fields, a list of
 * overlays, an hour count, and the raw bytes of tags the adapter did not map. Encoding skips each
 * field that is still at its proto3 default, so an all-default request encodes to just its unknown
 * bytes. decode gathers each tag into locals and builds the request once at the end. redact builds
 * a copy with the nested messages redacted and the unknown bytes dropped.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Every property is a read-only val with a proto3 default, so a request built with no arguments is
 * a valid empty request. unknownFields holds the bytes of tags that decode could not map, and
 * encode writes them back out.
 */
class PublishStoryRequest(
  val kind: StoryKind = StoryKind.STORY_KIND_UNSPECIFIED,
  val media_id: String = "",
  val text_payload: StoryTextPayload? = null,
  val caption: String = "",
  overlays: List<StoryOverlay> = emptyList(),
  val audience: StoryAudience? = null,
  val ttl_hours: Int = 0,
  val client_token: String = "",
  val post_ref: PostRefView? = null,
  val settings: StorySettings? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<PublishStoryRequest, Nothing>(ADAPTER, unknownFields) {
  /**
   * The constructor parameter is not stored as given. This property holds the list returned by
   * immutableCopyOf, and it is the list that equals, hashCode, toString and the adapter read.
   */
  val overlays: List<StoryOverlay> = immutableCopyOf("overlays", overlays)

  // Builders are not generated for this message.
  @Deprecated(message = "Shouldn't be used in Kotlin", level = DeprecationLevel.HIDDEN)
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

  /**
   * Checks unknownFields first and then each field in declaration order. overlays compare as
   * lists, so the same elements in a different order make two requests unequal. Differing unknown
   * bytes alone are also enough.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PublishStoryRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (kind != other.kind) return false
    if (media_id != other.media_id) return false
    if (text_payload != other.text_payload) return false
    if (caption != other.caption) return false
    if (overlays != other.overlays) return false
    if (audience != other.audience) return false
    if (ttl_hours != other.ttl_hours) return false
    if (client_token != other.client_token) return false
    if (post_ref != other.post_ref) return false
    if (settings != other.settings) return false
    return true
  }

  /**
   * Caches the result in the inherited hashCode field, where 0 means not yet computed. Each field
   * is folded in as result * 37 + fieldHash, with null counting as 0. A request whose hash really
   * comes out as 0 is recomputed on every call, which still gives the same value.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + kind.hashCode()
      result = result * 37 + media_id.hashCode()
      result = result * 37 + (text_payload?.hashCode() ?: 0)
      result = result * 37 + caption.hashCode()
      result = result * 37 + overlays.hashCode()
      result = result * 37 + (audience?.hashCode() ?: 0)
      result = result * 37 + ttl_hours.hashCode()
      result = result * 37 + client_token.hashCode()
      result = result * 37 + (post_ref?.hashCode() ?: 0)
      result = result * 37 + (settings?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * String fields and ttl_hours are always listed, even when empty or 0, while null nested
   * messages and an empty overlays list are left out. Strings pass through sanitize first. For
   * example, a default request lists only kind, media_id, caption, ttl_hours and client_token.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """kind=$kind"""
    result += """media_id=${sanitize(media_id)}"""
    if (text_payload != null) result += """text_payload=$text_payload"""
    result += """caption=${sanitize(caption)}"""
    if (overlays.isNotEmpty()) result += """overlays=$overlays"""
    if (audience != null) result += """audience=$audience"""
    result += """ttl_hours=$ttl_hours"""
    result += """client_token=${sanitize(client_token)}"""
    if (post_ref != null) result += """post_ref=$post_ref"""
    if (settings != null) result += """settings=$settings"""
    return result.joinToString(prefix = "PublishStoryRequest{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<PublishStoryRequest> = object : ProtoAdapter<PublishStoryRequest>(
      FieldEncoding.LENGTH_DELIMITED,
      PublishStoryRequest::class,
      "type.googleapis.com/clientapi.stories.v1.PublishStoryRequest",
      Syntax.PROTO_3,
      null,
      "clientapi/stories/v1/stories.proto"
    ) {
      // Must count exactly the bytes that both encode methods write, using the same default
      // checks. The size becomes the length prefix when this message is nested, so a field counted
      // here but skipped in encode, or the reverse, would make the prefix wrong.
      override fun encodedSize(`value`: PublishStoryRequest): Int {
        var size = value.unknownFields.size
        if (value.kind != StoryKind.STORY_KIND_UNSPECIFIED) size +=
            StoryKind.ADAPTER.encodedSizeWithTag(1, value.kind)
        if (value.media_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.media_id)
        if (value.text_payload != null) size +=
            StoryTextPayload.ADAPTER.encodedSizeWithTag(3,
            value.text_payload)
        if (value.caption != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.caption)
        // No emptiness check is needed here. The repeated adapter adds nothing for an empty list,
        // and otherwise adds one tagged, length-delimited entry per overlay.
        size += StoryOverlay.ADAPTER.asRepeated().encodedSizeWithTag(5, value.overlays)
        if (value.audience != null) size +=
            StoryAudience.ADAPTER.encodedSizeWithTag(6,
            value.audience)
        if (value.ttl_hours != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(7, value.ttl_hours)
        if (value.client_token != "") size += ProtoAdapter.STRING.encodedSizeWithTag(8,
            value.client_token)
        if (value.post_ref != null) size +=
            PostRefView.ADAPTER.encodedSizeWithTag(9, value.post_ref)
        if (value.settings != null) size +=
            StorySettings.ADAPTER.encodedSizeWithTag(10,
            value.settings)
        return size
      }

      // Writes tags 1 to 10 in ascending order, each only when it differs from its default. The
      // unknown bytes go last, so tags kept from a decode survive a decode and encode round trip.
      override fun encode(writer: ProtoWriter, `value`: PublishStoryRequest) {
        if (value.kind != StoryKind.STORY_KIND_UNSPECIFIED)
            StoryKind.ADAPTER.encodeWithTag(writer, 1, value.kind)
        if (value.media_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.media_id)
        if (value.text_payload != null)
            StoryTextPayload.ADAPTER.encodeWithTag(writer, 3,
            value.text_payload)
        if (value.caption != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.caption)
        StoryOverlay.ADAPTER.asRepeated().encodeWithTag(writer, 5,
            value.overlays)
        if (value.audience != null)
            StoryAudience.ADAPTER.encodeWithTag(writer, 6,
            value.audience)
        if (value.ttl_hours != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.ttl_hours)
        if (value.client_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.client_token)
        if (value.post_ref != null)
            PostRefView.ADAPTER.encodeWithTag(writer, 9,
            value.post_ref)
        if (value.settings != null)
            StorySettings.ADAPTER.encodeWithTag(writer, 10,
            value.settings)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its output from the end backward. The same writes therefore run
      // in reverse, unknown bytes first and kind last, to give the byte layout of the forward
      // encode.
      override fun encode(writer: ReverseProtoWriter, `value`: PublishStoryRequest) {
        writer.writeBytes(value.unknownFields)
        if (value.settings != null)
            StorySettings.ADAPTER.encodeWithTag(writer, 10,
            value.settings)
        if (value.post_ref != null)
            PostRefView.ADAPTER.encodeWithTag(writer, 9,
            value.post_ref)
        if (value.client_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.client_token)
        if (value.ttl_hours != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.ttl_hours)
        if (value.audience != null)
            StoryAudience.ADAPTER.encodeWithTag(writer, 6,
            value.audience)
        StoryOverlay.ADAPTER.asRepeated().encodeWithTag(writer, 5,
            value.overlays)
        if (value.caption != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.caption)
        if (value.text_payload != null)
            StoryTextPayload.ADAPTER.encodeWithTag(writer, 3,
            value.text_payload)
        if (value.media_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.media_id)
        if (value.kind != StoryKind.STORY_KIND_UNSPECIFIED)
            StoryKind.ADAPTER.encodeWithTag(writer, 1, value.kind)
      }

      // Each field starts at its default and is overwritten as its tag arrives. A repeated
      // singular tag, nested messages included, replaces the earlier value rather than merging
      // with it, while each tag 5 appends one overlay. forEachTag returns the bytes of every tag
      // passed to readUnknownField or addUnknownField.
      override fun decode(reader: ProtoReader): PublishStoryRequest {
        var kind: StoryKind = StoryKind.STORY_KIND_UNSPECIFIED
        var media_id: String = ""
        var text_payload: StoryTextPayload? = null
        var caption: String = ""
        val overlays = mutableListOf<StoryOverlay>()
        var audience: StoryAudience? = null
        var ttl_hours: Int = 0
        var client_token: String = ""
        var post_ref: PostRefView? = null
        var settings: StorySettings? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              kind = StoryKind.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // A number that StoryKind does not know leaves kind at its default. The raw number
              // is kept as an unknown varint for tag 1, so encoding the request again still writes
              // it.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.`value`.toLong())
            }
            2 -> media_id = ProtoAdapter.STRING.decode(reader)
            3 -> text_payload = StoryTextPayload.ADAPTER.decode(reader)
            4 -> caption = ProtoAdapter.STRING.decode(reader)
            5 -> overlays.add(StoryOverlay.ADAPTER.decode(reader))
            6 -> audience = StoryAudience.ADAPTER.decode(reader)
            7 -> ttl_hours = ProtoAdapter.INT32.decode(reader)
            8 -> client_token = ProtoAdapter.STRING.decode(reader)
            9 -> post_ref = PostRefView.ADAPTER.decode(reader)
            10 -> settings = StorySettings.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PublishStoryRequest(
          kind = kind,
          media_id = media_id,
          text_payload = text_payload,
          caption = caption,
          overlays = overlays,
          audience = audience,
          ttl_hours = ttl_hours,
          client_token = client_token,
          post_ref = post_ref,
          settings = settings,
          unknownFields = unknownFields
        )
      }

      // Keeps kind, the strings and ttl_hours unchanged. Each nested message and every overlay is
      // redacted through its own adapter, and the unknown bytes are replaced with empty bytes.
      override fun redact(`value`: PublishStoryRequest): PublishStoryRequest = PublishStoryRequest(
        kind = value.kind,
        media_id = value.media_id,
        text_payload = value.text_payload?.let(StoryTextPayload.ADAPTER::redact),
        caption = value.caption,
        overlays = value.overlays.redactElements(StoryOverlay.ADAPTER),
        audience = value.audience?.let(StoryAudience.ADAPTER::redact),
        ttl_hours = value.ttl_hours,
        client_token = value.client_token,
        post_ref = value.post_ref?.let(PostRefView.ADAPTER::redact),
        settings = value.settings?.let(StorySettings.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
