/*
 * Defines a proto3 page of viewer entries, returned with a continuation cursor and a flag for
 * further pages. The list is stored through immutableCopyOf, and equality and the cached hash
 * cover the list, cursor, flag and unknown bytes. The companion ADAPTER sizes, encodes, decodes
 * and redacts the message. The repeated adapter writes each viewer as its own tag-1 record, so
 * list order is kept on the wire.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.redactElements
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

class ViewersResponse(
  viewers: List<ViewerView> = emptyList(),
  val next_cursor: String = "",
  val has_more: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ViewersResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * The public list is the result of immutableCopyOf applied to the constructor argument, which is
   * a plain parameter rather than a property.
   */
  val viewers: List<ViewerView> = immutableCopyOf("viewers", viewers)

  // No builder is generated for this message.
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ViewersResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (viewers != other.viewers) return false
    if (next_cursor != other.next_cursor) return false
    if (has_more != other.has_more) return false
    return true
  }

  /**
   * As in ViewerView, 0 marks an uncomputed hash. The list's hash depends on every element's hash
   * in order, so reordering viewers changes it.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + viewers.hashCode()
      result = result * 37 + next_cursor.hashCode()
      result = result * 37 + has_more.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * An empty viewers list is omitted, but the cursor always appears, passed through sanitize
   * first, even when it is the empty string.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (viewers.isNotEmpty()) result += """viewers=$viewers"""
    result += """next_cursor=${sanitize(next_cursor)}"""
    result += """has_more=$has_more"""
    return result.joinToString(prefix = "ViewersResponse{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ViewersResponse> = object : ProtoAdapter<ViewersResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      ViewersResponse::class, 
      "type.googleapis.com/clientapi.stories.v1.ViewersResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      override fun encodedSize(`value`: ViewersResponse): Int {
        var size = value.unknownFields.size
        // The repeated adapter sums one tagged, length-prefixed record per viewer. An empty list
        // adds 0 bytes, so a response with all defaults encodes to nothing beyond its unknown
        // fields.
        size += ViewerView.ADAPTER.asRepeated().encodedSizeWithTag(1, value.viewers)
        if (value.next_cursor != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.next_cursor)
        if (value.has_more != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.has_more)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: ViewersResponse) {
        ViewerView.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.viewers)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        writer.writeBytes(value.unknownFields)
      }

      // Fields go in reverse tag order because ReverseProtoWriter prepends, so the result matches
      // the forward encode, with viewers first.
      override fun encode(writer: ReverseProtoWriter, `value`: ViewersResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
        ViewerView.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.viewers)
      }

      override fun decode(reader: ProtoReader): ViewersResponse {
        val viewers = mutableListOf<ViewerView>()
        var next_cursor: String = ""
        var has_more: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag-1 record appends one decoded viewer, so entries keep their wire order even
            // when other tags are interleaved between them.
            1 -> viewers.add(ViewerView.ADAPTER.decode(reader))
            2 -> next_cursor = ProtoAdapter.STRING.decode(reader)
            3 -> has_more = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ViewersResponse(
          viewers = viewers,
          next_cursor = next_cursor,
          has_more = has_more,
          unknownFields = unknownFields
        )
      }

      // Every viewer is redacted through ViewerView.ADAPTER, which in turn redacts its user. The
      // cursor and flag are copied unchanged and unknown bytes are dropped.
      override fun redact(`value`: ViewersResponse): ViewersResponse = ViewersResponse(
        viewers = value.viewers.redactElements(ViewerView.ADAPTER),
        next_cursor = value.next_cursor,
        has_more = value.has_more,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
