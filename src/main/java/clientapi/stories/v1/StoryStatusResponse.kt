/*
 * Wraps one optional StoryStatusView as a Wire protobuf message under field 1. It hands the nested
 * message's size, encoding, decoding and redaction to StoryStatusView.ADAPTER. Unrecognized tags
 * are kept as raw bytes, written back after field 1 and included in equality and hashing.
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
 * Neither constructor parameter has a default, so callers must pass unknownFields explicitly, for
 * example ByteString.EMPTY.
 */
class StoryStatusResponse(
  val status: StoryStatusView?,
  unknownFields: ByteString,
) : Message<StoryStatusResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * Always throws, because no builder type exists; build instances through the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StoryStatusResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Multiplying by 37 before each addition makes field order matter; a null status adds 0.
      result = result * 37 + (status?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (status != null) result += """status=$status"""
    return result.joinToString(prefix = "StoryStatusResponse{", separator = ", ", postfix = "}")
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<StoryStatusResponse> = object : ProtoAdapter<StoryStatusResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      StoryStatusResponse::class, 
      "type.googleapis.com/clientapi.stories.v1.StoryStatusResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(value: StoryStatusResponse): Int {
        var size = value.unknownFields.size
        // A null status adds 0 bytes; otherwise the nested message's size is prefixed by its key
        // and a varint length.
        size += StoryStatusView.ADAPTER.encodedSizeWithTag(1, value.status)
        return size
      }

      override fun encode(writer: ProtoWriter, value: StoryStatusResponse) {
        StoryStatusView.ADAPTER.encodeWithTag(writer, 1, value.status)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: StoryStatusResponse) {
        // The reverse writer lays out bytes back to front, so writing the unknown bytes first
        // places them after field 1 in the final output.
        writer.writeBytes(value.unknownFields)
        StoryStatusView.ADAPTER.encodeWithTag(writer, 1, value.status)
      }

      override fun decode(reader: ProtoReader): StoryStatusResponse {
        var status: StoryStatusView? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // The nested message is read from this field's length-delimited bytes; a repeated tag
            // 1 replaces the earlier status.
            1 -> status = StoryStatusView.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return StoryStatusResponse(
          status = status,
          unknownFields = unknownFields
        )
      }

      // Redaction recurses into the nested status, which drops that message's own unknown bytes as
      // well as this one's.
      override fun redact(value: StoryStatusResponse): StoryStatusResponse = StoryStatusResponse(
        status = value.status?.let(StoryStatusView.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
