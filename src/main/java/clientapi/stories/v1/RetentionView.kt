/*
 * Holds one retention record (a story position, a segment id, a reach and a completion count) as
 * an immutable proto3 message, and converts it to and from protobuf bytes through the ADAPTER in
 * its companion. Encoding skips any field that equals its proto3 default (0, 0L or an empty
 * string), so such a field costs no bytes. Decoding puts the same default back when a tag is
 * absent. Bytes under tags this message does not recognise are kept in unknownFields and written
 * back on encode, while redact discards them.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

class RetentionView(
  val story_position: Int,
  val segment_id: String,
  val reach: Long,
  val completions: Long,
  unknownFields: ByteString,
) : Message<RetentionView, Nothing>(ADAPTER, unknownFields) {
  // No builder exists for this message.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for RetentionView")

  /**
   * unknownFields is compared as well, so two messages with the same four known fields but
   * different unrecognised bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RetentionView) return false
    if (unknownFields != other.unknownFields) return false
    if (story_position != other.story_position) return false
    if (segment_id != other.segment_id) return false
    if (reach != other.reach) return false
    if (completions != other.completions) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, and 0 means not yet computed. A value
    // whose combined hash really is 0 is therefore recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each field is folded in by multiplying the running result by 37 and adding that field's
      // hash. For example, start h gives h*37 + story_position.
      result = result * 37 + story_position.hashCode()
      result = result * 37 + segment_id.hashCode()
      result = result * 37 + reach.hashCode()
      result = result * 37 + completions.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "story_position=$story_position"
    result += "segment_id=${sanitize(segment_id)}"
    result += "reach=$reach"
    result += "completions=$completions"
    return result.joinToString(prefix = "RetentionView{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<RetentionView> = object :
      ProtoAdapter<RetentionView>(
        FieldEncoding.LENGTH_DELIMITED, 
        RetentionView::class, 
        "type.googleapis.com/clientapi.stories.v1.RetentionView", 
        Syntax.PROTO_3, 
        null, 
        "clientapi/stories/v1/stories.proto"
      ) {
      override fun encodedSize(value: RetentionView): Int {
        var size = value.unknownFields.size
        // Cost of a field is its tag plus its value. For example, story_position 5 costs one tag
        // byte plus one varint byte, which is 2, while 0 adds nothing.
        if (value.story_position != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.story_position)
        if (value.segment_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.segment_id)
        if (value.reach != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(3, value.reach)
        if (value.completions != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(4, value.completions)
        return size
      }

      override fun encode(writer: ProtoWriter, value: RetentionView) {
        if (value.story_position != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.story_position)
        if (value.segment_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.segment_id)
        if (value.reach != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.reach)
        if (value.completions != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.completions)
        // Unknown bytes go after the known fields, so a re-encoded message keeps the fields it did
        // not recognise.
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: RetentionView) {
        // ReverseProtoWriter fills its buffer from the end, so fields are written in reverse
        // order, unknown bytes first and tag 1 last. This yields the same layout as the forward
        // encode above.
        writer.writeBytes(value.unknownFields)
        if (value.completions != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.completions)
        if (value.reach != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.reach)
        if (value.segment_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.segment_id)
        if (value.story_position != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.story_position)
      }

      override fun decode(reader: ProtoReader): RetentionView {
        var story_position: Int = 0
        var segment_id: String = ""
        var reach: Long = 0L
        var completions: Long = 0L
        // forEachTag calls the block once per tag until the message ends and returns the bytes
        // gathered by readUnknownField. If a tag appears twice, the later value overwrites the
        // earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> story_position = ProtoAdapter.UINT32.decode(reader)
            2 -> segment_id = ProtoAdapter.STRING.decode(reader)
            3 -> reach = ProtoAdapter.INT64.decode(reader)
            4 -> completions = ProtoAdapter.INT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return RetentionView(
          story_position = story_position,
          segment_id = segment_id,
          reach = reach,
          completions = completions,
          unknownFields = unknownFields
        )
      }

      // Every known field is copied unchanged, and only the unrecognised bytes are cleared.
      override fun redact(value: RetentionView): RetentionView = RetentionView(
        story_position = value.story_position,
        segment_id = value.segment_id,
        reach = value.reach,
        completions = value.completions,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
