/*
 * Holds the proto3 response to publishing a story and its adapter. A response has at most one
 * nested segment message plus unknown tag bytes. A null segment adds nothing to the size or the
 * output. decode keeps the last tag 1 it sees, and redact redacts the segment and drops the
 * unknown bytes.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Neither parameter has a default, so every caller, decode included, must pass a segment or null
 * and an unknownFields value explicitly.
 */
class PublishStoryResponse(
  val segment: SegmentView?,
  unknownFields: ByteString,
) : Message<PublishStoryResponse, Nothing>(ADAPTER, unknownFields) {
  // Builders are not generated for this message.
  @Deprecated(message = "Shouldn't be used in Kotlin", level = DeprecationLevel.HIDDEN)
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PublishStoryResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (segment != other.segment) return false
    return true
  }

  /**
   * Starts from the hash of unknownFields and folds the segment in as result * 37 plus its hash,
   * using 0 for null. A nonzero result is cached in the inherited field.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (segment?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * A response with no segment prints as PublishStoryResponse{} with nothing between the braces.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (segment != null) result += """segment=$segment"""
    return result.joinToString(prefix = "PublishStoryResponse{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<PublishStoryResponse> = object : ProtoAdapter<PublishStoryResponse>(
      FieldEncoding.LENGTH_DELIMITED,
      PublishStoryResponse::class,
      "type.googleapis.com/clientapi.stories.v1.PublishStoryResponse",
      Syntax.PROTO_3,
      null,
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(`value`: PublishStoryResponse): Int {
        var size = value.unknownFields.size
        if (value.segment != null) size +=
            SegmentView.ADAPTER.encodedSizeWithTag(1, value.segment)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: PublishStoryResponse) {
        if (value.segment != null)
            SegmentView.ADAPTER.encodeWithTag(writer, 1,
            value.segment)
        writer.writeBytes(value.unknownFields)
      }

      // Writes in the opposite order to the forward encode, unknown bytes first, because
      // ReverseProtoWriter fills from the end. Both methods therefore produce the same bytes.
      override fun encode(writer: ReverseProtoWriter, `value`: PublishStoryResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.segment != null)
            SegmentView.ADAPTER.encodeWithTag(writer, 1,
            value.segment)
      }

      // Any tag other than 1 is kept as unknown bytes. If tag 1 appears more than once, the later
      // segment replaces the earlier one.
      override fun decode(reader: ProtoReader): PublishStoryResponse {
        var segment: SegmentView? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> segment = SegmentView.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PublishStoryResponse(
          segment = segment,
          unknownFields = unknownFields
        )
      }

      override fun redact(`value`: PublishStoryResponse): PublishStoryResponse = PublishStoryResponse(
        segment = value.segment?.let(SegmentView.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
