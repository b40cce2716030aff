/*
 * Defines an immutable proto3 message for one story segment as seen by a given viewer, plus the
 * Wire ProtoAdapter that sizes, encodes, decodes and redacts it. Decoding gathers each tagged
 * field into local variables and then builds one instance through the constructor. Encoding skips
 * every field that still holds its proto3 default, so decoding the output yields equal values.
 * Field tags not known here are kept as raw unknown fields and written back on encode, and
 * redaction discards them. The class has no builder, so a changed segment is made by calling the
 * constructor again.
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
import java.time.Instant
import okio.ByteString

/**
 * SegmentView is the wire message for one segment plus its
 * per-viewer state.
 */
public class SegmentView(
  public val id: String,
  public val author_id: String,
  public val kind: StoryKind,
  public val state: String,
  public val created_at: Instant?,
  public val published_at: Instant?,
  public val expires_at: Instant?,
  public val duration_ms: Int,
  public val aspect_ratio: Double,
  public val media: StoryMedia?,
  public val text_payload: StoryTextPayload?,
  public val caption: String,
  overlays: List<StoryOverlay>,
  public val audience: StoryAudience?,
  public val seen: Boolean,
  public val viewer_can_reply: Boolean,
  public val view_count: Long,
  public val post_ref: PostRefView?,
  public val viewer_liked: Boolean,
  public val settings: StorySettings?,
  unknownFields: ByteString,
) : Message<SegmentView, Nothing>(ADAPTER, unknownFields) {
  /**
   * Stores an unmodifiable copy of the list. Later changes to the caller's list, such as the
   * mutable list that decode fills, do not reach this message.
   */
  public val overlays: List<StoryOverlay> = immutableCopyOf("overlays", overlays)

  /**
   * This is a proto3 message, so it has no builder and this method always throws. Create a new
   * instance with the constructor instead.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in proto2 syntax!")

  /**
   * Two messages are equal only when every declared field and the raw unknown field bytes match. A
   * message that carries unrecognized tags therefore differs from a copy made without them.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SegmentView) return false
    // Checked first because it is a cheap ByteString comparison, and it decides equality as much
    // as any declared field does.
    if (unknownFields != other.unknownFields) return false
    if (id != other.id) return false
    if (author_id != other.author_id) return false
    if (kind != other.kind) return false
    if (state != other.state) return false
    if (created_at != other.created_at) return false
    if (published_at != other.published_at) return false
    if (expires_at != other.expires_at) return false
    if (duration_ms != other.duration_ms) return false
    if (aspect_ratio != other.aspect_ratio) return false
    if (media != other.media) return false
    if (text_payload != other.text_payload) return false
    if (caption != other.caption) return false
    if (overlays != other.overlays) return false
    if (audience != other.audience) return false
    if (seen != other.seen) return false
    if (viewer_can_reply != other.viewer_can_reply) return false
    if (view_count != other.view_count) return false
    if (post_ref != other.post_ref) return false
    if (viewer_liked != other.viewer_liked) return false
    if (settings != other.settings) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field. It is safe to cache because every field
   * is a val and overlays is unmodifiable.
   */
  override fun hashCode(): Int {
    var result = hashCode
    // Zero means not computed yet. If the real hash happens to be 0, it is simply recomputed on
    // every call.
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies by 37 and adds the next field's hash, wrapping on Int overflow. For
      // example, an unknownFields hash of 1 and an id hash of 2 give 1*37+2 = 39 before author_id
      // is mixed in. Null messages add 0.
      result = result * 37 + id.hashCode()
      result = result * 37 + author_id.hashCode()
      result = result * 37 + kind.hashCode()
      result = result * 37 + state.hashCode()
      result = result * 37 + (created_at?.hashCode() ?: 0)
      result = result * 37 + (published_at?.hashCode() ?: 0)
      result = result * 37 + (expires_at?.hashCode() ?: 0)
      result = result * 37 + duration_ms.hashCode()
      result = result * 37 + aspect_ratio.hashCode()
      result = result * 37 + (media?.hashCode() ?: 0)
      result = result * 37 + (text_payload?.hashCode() ?: 0)
      result = result * 37 + caption.hashCode()
      result = result * 37 + overlays.hashCode()
      result = result * 37 + (audience?.hashCode() ?: 0)
      result = result * 37 + seen.hashCode()
      result = result * 37 + viewer_can_reply.hashCode()
      result = result * 37 + view_count.hashCode()
      result = result * 37 + (post_ref?.hashCode() ?: 0)
      result = result * 37 + viewer_liked.hashCode()
      result = result * 37 + (settings?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * Scalars, strings and kind are always listed. Null messages and an empty overlays list are left
   * out, so the text shows set values and does not mirror the wire bytes.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    // String fields go through sanitize so that any commas or braces they contain cannot be
    // confused with the separators of this output.
    result += "id=${sanitize(id)}"
    result += "author_id=${sanitize(author_id)}"
    result += "kind=$kind"
    result += "state=${sanitize(state)}"
    if (created_at != null) result += "created_at=$created_at"
    if (published_at != null) result += "published_at=$published_at"
    if (expires_at != null) result += "expires_at=$expires_at"
    result += "duration_ms=$duration_ms"
    result += "aspect_ratio=$aspect_ratio"
    if (media != null) result += "media=$media"
    if (text_payload != null) result += "text_payload=$text_payload"
    result += "caption=${sanitize(caption)}"
    if (overlays.isNotEmpty()) result += "overlays=$overlays"
    if (audience != null) result += "audience=$audience"
    result += "seen=$seen"
    result += "viewer_can_reply=$viewer_can_reply"
    result += "view_count=$view_count"
    if (post_ref != null) result += "post_ref=$post_ref"
    result += "viewer_liked=$viewer_liked"
    if (settings != null) result += "settings=$settings"
    return result.joinToString(prefix = "SegmentView{", separator = ", ", postfix = "}")
  }

  public companion object {
    /**
     * Exposes ADAPTER as a static field, so Java code can read SegmentView.ADAPTER directly.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<SegmentView> = object : ProtoAdapter<SegmentView>(
      FieldEncoding.LENGTH_DELIMITED, 
      SegmentView::class, 
      "type.googleapis.com/clientapi.stories.v1.SegmentView", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      // Must add exactly what encode writes, using the same skip conditions per field. A
      // length-delimited parent uses this number as the length prefix, so any mismatch corrupts
      // the enclosing bytes.
      override fun encodedSize(`value`: SegmentView): Int {
        var size = value.unknownFields.size
        // Example: id "abc" costs 1 key byte (field 1, length-delimited), 1 length byte and 3 data
        // bytes, so 5 in total. An empty id costs 0 because proto3 omits defaults.
        if (value.id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.id)
        if (value.author_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.author_id)
        if (value.kind != StoryKind.STORY_KIND_UNSPECIFIED) size +=
            StoryKind.ADAPTER.encodedSizeWithTag(3, value.kind)
        if (value.state != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.state)
        if (value.created_at != null) size += ProtoAdapter.INSTANT.encodedSizeWithTag(5,
            value.created_at)
        if (value.published_at != null) size += ProtoAdapter.INSTANT.encodedSizeWithTag(6,
            value.published_at)
        if (value.expires_at != null) size += ProtoAdapter.INSTANT.encodedSizeWithTag(7,
            value.expires_at)
        if (value.duration_ms != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(8, value.duration_ms)
        // Calling equals here, unlike ==, compares by bit value, so -0.0 counts as different from
        // 0.0 and a negative zero is still written.
        if (!value.aspect_ratio.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(9,
            value.aspect_ratio)
        if (value.media != null) size += StoryMedia.ADAPTER.encodedSizeWithTag(10, value.media)
        if (value.text_payload != null) size += StoryTextPayload.ADAPTER.encodedSizeWithTag(11,
            value.text_payload)
        if (value.caption != "") size += ProtoAdapter.STRING.encodedSizeWithTag(12, value.caption)
        // No guard is needed because an empty list sizes to 0. Each overlay counts as its own
        // tag-13 entry with a length prefix.
        size += StoryOverlay.ADAPTER.asRepeated().encodedSizeWithTag(13, value.overlays)
        if (value.audience != null) size += StoryAudience.ADAPTER.encodedSizeWithTag(14,
            value.audience)
        // Booleans are written only when true, and a true value costs 2 bytes: one key byte and
        // one varint byte.
        if (value.seen) size += ProtoAdapter.BOOL.encodedSizeWithTag(15, value.seen)
        if (value.viewer_can_reply) size += ProtoAdapter.BOOL.encodedSizeWithTag(16,
            value.viewer_can_reply)
        // Only zero is skipped. A negative count is still written, as a 10-byte varint, because
        // INT64 does not zigzag-encode.
        if (value.view_count != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(17,
            value.view_count)
        if (value.post_ref != null) size += PostRefView.ADAPTER.encodedSizeWithTag(18,
            value.post_ref)
        // Tags 16 through 20 need a 2-byte key, because tag 16 shifted left by 3 bits already
        // passes the 127 limit of a single varint byte. A true viewer_liked therefore costs 3
        // bytes.
        if (value.viewer_liked) size += ProtoAdapter.BOOL.encodedSizeWithTag(19, value.viewer_liked)
        if (value.settings != null) size += StorySettings.ADAPTER.encodedSizeWithTag(20,
            value.settings)
        return size
      }

      // Writes fields in ascending tag order, with the same skip rules as encodedSize.
      override fun encode(writer: ProtoWriter, `value`: SegmentView) {
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
        if (value.author_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.author_id)
        if (value.kind != StoryKind.STORY_KIND_UNSPECIFIED) StoryKind.ADAPTER.encodeWithTag(writer,
            3, value.kind)
        if (value.state != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.state)
        if (value.created_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 5,
            value.created_at)
        if (value.published_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 6,
            value.published_at)
        if (value.expires_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 7, value.expires_at)
        if (value.duration_ms != 0) ProtoAdapter.INT32.encodeWithTag(writer, 8, value.duration_ms)
        if (!value.aspect_ratio.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 9,
            value.aspect_ratio)
        if (value.media != null) StoryMedia.ADAPTER.encodeWithTag(writer, 10, value.media)
        if (value.text_payload != null) StoryTextPayload.ADAPTER.encodeWithTag(writer, 11,
            value.text_payload)
        if (value.caption != "") ProtoAdapter.STRING.encodeWithTag(writer, 12, value.caption)
        StoryOverlay.ADAPTER.asRepeated().encodeWithTag(writer, 13, value.overlays)
        if (value.audience != null) StoryAudience.ADAPTER.encodeWithTag(writer, 14, value.audience)
        if (value.seen) ProtoAdapter.BOOL.encodeWithTag(writer, 15, value.seen)
        if (value.viewer_can_reply) ProtoAdapter.BOOL.encodeWithTag(writer, 16,
            value.viewer_can_reply)
        if (value.view_count != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 17, value.view_count)
        if (value.post_ref != null) PostRefView.ADAPTER.encodeWithTag(writer, 18, value.post_ref)
        if (value.viewer_liked) ProtoAdapter.BOOL.encodeWithTag(writer, 19, value.viewer_liked)
        if (value.settings != null) StorySettings.ADAPTER.encodeWithTag(writer, 20, value.settings)
        // Unknown fields go after every known field, so an unknown tag 3 kind value kept by decode
        // ends up at the end of the bytes.
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end toward the front. Fields are therefore
      // written from last to first, and the finished bytes come out in the same order as the
      // forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: SegmentView) {
        // Written first here so that, once the buffer is reversed, these bytes still end up after
        // all known fields.
        writer.writeBytes(value.unknownFields)
        if (value.settings != null) StorySettings.ADAPTER.encodeWithTag(writer, 20, value.settings)
        if (value.viewer_liked) ProtoAdapter.BOOL.encodeWithTag(writer, 19, value.viewer_liked)
        if (value.post_ref != null) PostRefView.ADAPTER.encodeWithTag(writer, 18, value.post_ref)
        if (value.view_count != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 17, value.view_count)
        if (value.viewer_can_reply) ProtoAdapter.BOOL.encodeWithTag(writer, 16,
            value.viewer_can_reply)
        if (value.seen) ProtoAdapter.BOOL.encodeWithTag(writer, 15, value.seen)
        if (value.audience != null) StoryAudience.ADAPTER.encodeWithTag(writer, 14, value.audience)
        StoryOverlay.ADAPTER.asRepeated().encodeWithTag(writer, 13, value.overlays)
        if (value.caption != "") ProtoAdapter.STRING.encodeWithTag(writer, 12, value.caption)
        if (value.text_payload != null) StoryTextPayload.ADAPTER.encodeWithTag(writer, 11,
            value.text_payload)
        if (value.media != null) StoryMedia.ADAPTER.encodeWithTag(writer, 10, value.media)
        if (!value.aspect_ratio.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 9,
            value.aspect_ratio)
        if (value.duration_ms != 0) ProtoAdapter.INT32.encodeWithTag(writer, 8, value.duration_ms)
        if (value.expires_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 7, value.expires_at)
        if (value.published_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 6,
            value.published_at)
        if (value.created_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 5, value.created_at)
        if (value.state != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.state)
        if (value.kind != StoryKind.STORY_KIND_UNSPECIFIED) StoryKind.ADAPTER.encodeWithTag(writer,
            3, value.kind)
        if (value.author_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.author_id)
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.id)
      }

      // Every local starts at its proto3 default, so a field missing from the input leaves the
      // default in the result. If a singular field appears more than once, the last value read
      // replaces the earlier ones.
      override fun decode(reader: ProtoReader): SegmentView {
        var id: String = ""
        var author_id: String = ""
        var kind: StoryKind = StoryKind.STORY_KIND_UNSPECIFIED
        var state: String = ""
        var created_at: Instant? = null
        var published_at: Instant? = null
        var expires_at: Instant? = null
        var duration_ms: Int = 0
        var aspect_ratio: Double = 0.0
        var media: StoryMedia? = null
        var text_payload: StoryTextPayload? = null
        var caption: String = ""
        val overlays = mutableListOf<StoryOverlay>()
        var audience: StoryAudience? = null
        var seen: Boolean = false
        var viewer_can_reply: Boolean = false
        var view_count: Long = 0L
        var post_ref: PostRefView? = null
        var viewer_liked: Boolean = false
        var settings: StorySettings? = null
        // Calls the lambda once for each tag in the input and returns the bytes that
        // readUnknownField and addUnknownField recorded. Those bytes become unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> id = ProtoAdapter.STRING.decode(reader)
            2 -> author_id = ProtoAdapter.STRING.decode(reader)
            // A number that StoryKind does not define, such as 99, leaves kind at its previous
            // value, which is UNSPECIFIED unless an earlier tag 3 set it. The 99 is kept as a
            // varint unknown field so that re-encoding does not lose it.
            3 -> try {
              kind = StoryKind.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            4 -> state = ProtoAdapter.STRING.decode(reader)
            5 -> created_at = ProtoAdapter.INSTANT.decode(reader)
            6 -> published_at = ProtoAdapter.INSTANT.decode(reader)
            7 -> expires_at = ProtoAdapter.INSTANT.decode(reader)
            8 -> duration_ms = ProtoAdapter.INT32.decode(reader)
            9 -> aspect_ratio = ProtoAdapter.DOUBLE.decode(reader)
            10 -> media = StoryMedia.ADAPTER.decode(reader)
            11 -> text_payload = StoryTextPayload.ADAPTER.decode(reader)
            12 -> caption = ProtoAdapter.STRING.decode(reader)
            // A repeated field, so each tag-13 entry is appended in the order read, and none
            // replaces another.
            13 -> overlays.add(StoryOverlay.ADAPTER.decode(reader))
            14 -> audience = StoryAudience.ADAPTER.decode(reader)
            15 -> seen = ProtoAdapter.BOOL.decode(reader)
            16 -> viewer_can_reply = ProtoAdapter.BOOL.decode(reader)
            17 -> view_count = ProtoAdapter.INT64.decode(reader)
            18 -> post_ref = PostRefView.ADAPTER.decode(reader)
            19 -> viewer_liked = ProtoAdapter.BOOL.decode(reader)
            20 -> settings = StorySettings.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // The constructor copies overlays into an unmodifiable list, so the mutable list used
        // while decoding does not leak out.
        return SegmentView(
          id = id,
          author_id = author_id,
          kind = kind,
          state = state,
          created_at = created_at,
          published_at = published_at,
          expires_at = expires_at,
          duration_ms = duration_ms,
          aspect_ratio = aspect_ratio,
          media = media,
          text_payload = text_payload,
          caption = caption,
          overlays = overlays,
          audience = audience,
          seen = seen,
          viewer_can_reply = viewer_can_reply,
          view_count = view_count,
          post_ref = post_ref,
          viewer_liked = viewer_liked,
          settings = settings,
          unknownFields = unknownFields
        )
      }

      // Strings, scalars and kind are copied unchanged. Timestamps, nested messages and each
      // overlay go through their own adapters' redact, a null message stays null, and unknown
      // fields are dropped because their contents cannot be inspected.
      override fun redact(`value`: SegmentView): SegmentView = SegmentView(
        id = value.id,
        author_id = value.author_id,
        kind = value.kind,
        state = value.state,
        created_at = value.created_at?.let(ProtoAdapter.INSTANT::redact),
        published_at = value.published_at?.let(ProtoAdapter.INSTANT::redact),
        expires_at = value.expires_at?.let(ProtoAdapter.INSTANT::redact),
        duration_ms = value.duration_ms,
        aspect_ratio = value.aspect_ratio,
        media = value.media?.let(StoryMedia.ADAPTER::redact),
        text_payload = value.text_payload?.let(StoryTextPayload.ADAPTER::redact),
        caption = value.caption,
        overlays = value.overlays.redactElements(StoryOverlay.ADAPTER),
        audience = value.audience?.let(StoryAudience.ADAPTER::redact),
        seen = value.seen,
        viewer_can_reply = value.viewer_can_reply,
        view_count = value.view_count,
        post_ref = value.post_ref?.let(PostRefView.ADAPTER::redact),
        viewer_liked = value.viewer_liked,
        settings = value.settings?.let(StorySettings.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
