/*
 * Describes the status of one story segment: a segment id, a state, a moderation reason and
 * optional published and expiry times, as a Wire proto3 message. The three strings are never null
 * and use the empty string as their unset value, which the adapter omits when writing and restores
 * when a tag is absent. The timestamps are nullable and travel as nested protobuf Timestamp
 * messages through ProtoAdapter.INSTANT. Unrecognized tags are kept as raw bytes, written back
 * after the known fields, and included in equality and hashing.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString
import java.time.Instant

class StoryStatusView(
  val segment_id: String,
  val state: String,
  val moderation_reason: String,
  val published_at: Instant?,
  val expires_at: Instant?,
  unknownFields: ByteString,
) : Message<StoryStatusView, Nothing>(ADAPTER, unknownFields) {
  /**
   * Always throws, because no builder type exists; build instances through the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StoryStatusView) return false
    // Unknown bytes take part in equality, so messages with equal fields but different
    // unrecognized data are unequal.
    if (unknownFields != other.unknownFields) return false
    if (segment_id != other.segment_id) return false
    if (state != other.state) return false
    if (moderation_reason != other.moderation_reason) return false
    if (published_at != other.published_at) return false
    if (expires_at != other.expires_at) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // The string fields are non-null and are hashed directly; only the two timestamps need a
      // null fallback of 0.
      result = result * 37 + segment_id.hashCode()
      result = result * 37 + state.hashCode()
      result = result * 37 + moderation_reason.hashCode()
      result = result * 37 + (published_at?.hashCode() ?: 0)
      result = result * 37 + (expires_at?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Strings pass through sanitize before they are placed in the braces-and-commas output, and
    // they are always listed, even when empty.
    result += """segment_id=${sanitize(segment_id)}"""
    result += """state=${sanitize(state)}"""
    result += """moderation_reason=${sanitize(moderation_reason)}"""
    // Timestamps appear only when present.
    if (published_at != null) result += """published_at=$published_at"""
    if (expires_at != null) result += """expires_at=$expires_at"""
    return result.joinToString(prefix = "StoryStatusView{", separator = ", ", postfix = "}")
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<StoryStatusView> = object : ProtoAdapter<StoryStatusView>(
      FieldEncoding.LENGTH_DELIMITED, 
      StoryStatusView::class, 
      "type.googleapis.com/clientapi.stories.v1.StoryStatusView", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(value: StoryStatusView): Int {
        var size = value.unknownFields.size
        // An empty string is treated as unset and costs nothing; "abc" in field 1 costs one key
        // byte, one length byte and three data bytes, 5 in total.
        if (value.segment_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.segment_id)
        if (value.state != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.state)
        if (value.moderation_reason != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.moderation_reason)
        // A null timestamp adds 0 bytes; otherwise it is sized as a nested length-delimited
        // Timestamp message.
        size += ProtoAdapter.INSTANT.encodedSizeWithTag(4, value.published_at)
        size += ProtoAdapter.INSTANT.encodedSizeWithTag(5, value.expires_at)
        return size
      }

      override fun encode(writer: ProtoWriter, value: StoryStatusView) {
        // The empty-string checks must match those in encodedSize, or the reported size would not
        // match the bytes written.
        if (value.segment_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.segment_id)
        if (value.state != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.state)
        if (value.moderation_reason != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.moderation_reason)
        ProtoAdapter.INSTANT.encodeWithTag(writer, 4, value.published_at)
        ProtoAdapter.INSTANT.encodeWithTag(writer, 5, value.expires_at)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills from the end backward, so fields go in descending tag order to
      // produce the same layout as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: StoryStatusView) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.INSTANT.encodeWithTag(writer, 5, value.expires_at)
        ProtoAdapter.INSTANT.encodeWithTag(writer, 4, value.published_at)
        if (value.moderation_reason != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.moderation_reason)
        if (value.state != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.state)
        if (value.segment_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.segment_id)
      }

      override fun decode(reader: ProtoReader): StoryStatusView {
        // These defaults match the skip rule in encode, so an empty string survives a round trip
        // as an absent field.
        var segment_id: String = ""
        var state: String = ""
        var moderation_reason: String = ""
        var published_at: Instant? = null
        var expires_at: Instant? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> segment_id = ProtoAdapter.STRING.decode(reader)
            2 -> state = ProtoAdapter.STRING.decode(reader)
            3 -> moderation_reason = ProtoAdapter.STRING.decode(reader)
            // Reads a nested Timestamp message; a repeated tag replaces the earlier value.
            4 -> published_at = ProtoAdapter.INSTANT.decode(reader)
            5 -> expires_at = ProtoAdapter.INSTANT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return StoryStatusView(
          segment_id = segment_id,
          state = state,
          moderation_reason = moderation_reason,
          published_at = published_at,
          expires_at = expires_at,
          unknownFields = unknownFields
        )
      }

      // No field is marked for redaction, so every field is kept and only the unknown bytes are
      // cleared.
      override fun redact(value: StoryStatusView): StoryStatusView = StoryStatusView(
        segment_id = value.segment_id,
        state = value.state,
        moderation_reason = value.moderation_reason,
        published_at = value.published_at,
        expires_at = value.expires_at,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
