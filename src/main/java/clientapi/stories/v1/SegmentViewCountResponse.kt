/*
 * Holds an immutable view count for one segment id and reads and writes it as protobuf through
 * ADAPTER. Both fields are proto3 scalars: a value equal to its default (empty id, zero count) is
 * left out of size and encoding, and decode starts from those defaults, so an omitted field and a
 * default one read back the same. toString always prints both fields, passing the id through
 * sanitize.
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

public class SegmentViewCountResponse(
  public val segment_id: String,
  public val view_count: Long,
  unknownFields: ByteString,
) : Message<SegmentViewCountResponse, Nothing>(ADAPTER, unknownFields) {
  override fun newBuilder(): Nothing = throw AssertionError("type SegmentViewCountResponse has no mutable state")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SegmentViewCountResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (segment_id != other.segment_id) return false
    if (view_count != other.view_count) return false
    return true
  }

  /**
   * Computed once and cached in the inherited hashCode field; 0 there marks a hash not yet
   * computed.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + segment_id.hashCode()
      result = result * 37 + view_count.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """segment_id=${sanitize(segment_id)}"""
    result += """view_count=$view_count"""
    return result.joinToString(prefix = "SegmentViewCountResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SegmentViewCountResponse> = object :
        ProtoAdapter<SegmentViewCountResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      SegmentViewCountResponse::class, 
      "type.googleapis.com/clientapi.stories.v1.SegmentViewCountResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      // Example: segment_id "abc" and view_count 300 give 1 key byte + 1 length byte + 3 = 5 for
      // tag 1, and 1 key byte + 2 varint bytes = 3 for tag 2, 8 in total plus any unknown bytes; a
      // negative count takes a full 10-byte varint.
      override fun encodedSize(value: SegmentViewCountResponse): Int {
        var size = value.unknownFields.size
        if (value.segment_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.segment_id)
        if (value.view_count != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2, value.view_count)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SegmentViewCountResponse) {
        if (value.segment_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.segment_id)
        if (value.view_count != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.view_count)
        writer.writeBytes(value.unknownFields)
      }

      // Fields go in descending tag order because the reverse writer prepends, which leaves tag 1
      // first in the final bytes.
      override fun encode(writer: ReverseProtoWriter, value: SegmentViewCountResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.view_count != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.view_count)
        if (value.segment_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.segment_id)
      }

      override fun decode(reader: ProtoReader): SegmentViewCountResponse {
        var segment_id: String = ""
        var view_count: Long = 0L
        // If a tag repeats, the later value replaces the earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> segment_id = ProtoAdapter.STRING.decode(reader)
            2 -> view_count = ProtoAdapter.INT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SegmentViewCountResponse(
          segment_id = segment_id,
          view_count = view_count,
          unknownFields = unknownFields
        )
      }

      // Both fields are copied unchanged; only unknownFields are cleared.
      override fun redact(value: SegmentViewCountResponse): SegmentViewCountResponse =
          SegmentViewCountResponse(
        segment_id = value.segment_id,
        view_count = value.view_count,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
