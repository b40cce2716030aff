/*
 * Holds one page of repost items with a cursor and a more-pages flag, and converts it to and from
 * the protobuf wire format through ADAPTER. Decoding fills the three fields from tagged input and
 * keeps unrecognized tags as unknownFields, and encoding writes those back so they survive a round
 * trip. equals and hashCode cover the same fields plus unknownFields, and redact drops
 * unknownFields and redacts each item through RepostItem.ADAPTER.
 */
package clientapi.reposts.v1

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

class RepostListResponse(
  items: List<RepostItem>,
  val next_cursor: String,
  val has_more: Boolean,
  unknownFields: ByteString,
) : Message<RepostListResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * The caller's list is taken through immutableCopyOf, so later changes to the passed list don't
   * alter this message or its cached hash.
   */
  val items: List<RepostItem> = immutableCopyOf("items", items)

  // Builders are not generated for this message.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is RepostListResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (items != other.items) return false
    if (next_cursor != other.next_cursor) return false
    if (has_more != other.has_more) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is a cached field on the base message, and 0 means not yet computed, so a message
    // whose real hash is 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + items.hashCode()
      result = result * 37 + next_cursor.hashCode()
      result = result * 37 + has_more.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty items list is left out of the text, while next_cursor and has_more are always shown
    // even at their defaults.
    if (items.isNotEmpty()) result += """items=$items"""
    result += """next_cursor=${sanitize(next_cursor)}"""
    result += """has_more=$has_more"""
    return result.joinToString(prefix = "RepostListResponse{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<RepostListResponse> = object : ProtoAdapter<RepostListResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      RepostListResponse::class, 
      "type.googleapis.com/clientapi.reposts.v1.RepostListResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/reposts/v1/reposts.proto"
    ) {
      override fun encodedSize(value: RepostListResponse): Int {
        var size = value.unknownFields.size
        size += RepostItem.ADAPTER.asRepeated().encodedSizeWithTag(1, value.items)
        // Proto3 skips fields at their default, so an empty cursor or a false flag adds no bytes.
        // A cursor of abc costs 1 tag byte, 1 length byte and 3 data bytes, 5 in all.
        if (value.next_cursor != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.next_cursor)
        if (value.has_more != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.has_more)
        return size
      }

      override fun encode(writer: ProtoWriter, value: RepostListResponse) {
        RepostItem.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.items)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        // Unknown fields are written after the known ones, so bytes read from a newer schema are
        // kept.
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: RepostListResponse) {
        // The reverse writer fills the buffer from the end, so fields go in backward order to give
        // the same byte layout as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
        RepostItem.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.items)
      }

      override fun decode(reader: ProtoReader): RepostListResponse {
        val items = mutableListOf<RepostItem>()
        var next_cursor: String = ""
        var has_more: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each occurrence of tag 1 appends one item, so items keep wire order. A repeated tag
            // 2 or 3 overwrites the earlier value.
            1 -> items.add(RepostItem.ADAPTER.decode(reader))
            2 -> next_cursor = ProtoAdapter.STRING.decode(reader)
            3 -> has_more = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return RepostListResponse(
          items = items,
          next_cursor = next_cursor,
          has_more = has_more,
          unknownFields = unknownFields
        )
      }

      override fun redact(value: RepostListResponse): RepostListResponse = RepostListResponse(
        items = value.items.redactElements(RepostItem.ADAPTER),
        next_cursor = value.next_cursor,
        has_more = value.has_more,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
