/*
 * Carries a list of tray entries plus a string cursor and a has_more flag as a proto3 message,
 * with a ProtoAdapter that sizes, encodes, decodes and redacts it. Each entry is a nested
 * TrayEntryView written under tag 1 by that type's own ADAPTER, so TrayEntryView's encoding and
 * redaction rules apply to every element. next_cursor and has_more are omitted on the wire at ""
 * and false. Unrecognized tags are kept in unknownFields and written back after the known fields.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

public class TrayResponse(
  entries: List<TrayEntryView> = emptyList(),
  public val next_cursor: String = "",
  public val has_more: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<TrayResponse, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "clientapi.stories.v1.TrayEntryView#ADAPTER",
    label = WireField.Label.REPEATED,
  )
  /**
   * Stored through immutableCopyOf rather than as the caller's list; the label "entries" names the
   * field in anything that call reports. Equality and hashing use this stored list.
   */
  public val entries: List<TrayEntryView> = immutableCopyOf("entries", entries)

  public override fun newBuilder(): Nothing = throw AssertionError()

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TrayResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (entries != other.entries) return false
    if (next_cursor != other.next_cursor) return false
    if (has_more != other.has_more) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + entries.hashCode()
      result = result * 37 + next_cursor.hashCode()
      result = result * 37 + has_more.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // entries is left out of the string when empty. next_cursor is passed through sanitize before
    // it is embedded, and has_more always appears.
    if (entries.isNotEmpty()) result += """entries=$entries"""
    result += """next_cursor=${sanitize(next_cursor)}"""
    result += """has_more=$has_more"""
    return result.joinToString(prefix = "TrayResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<TrayResponse> = object : ProtoAdapter<TrayResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      TrayResponse::class, 
      "type.googleapis.com/clientapi.stories.v1.TrayResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/stories/v1/stories.proto"
    ) {
      public override fun encodedSize(`value`: TrayResponse): Int {
        var size = value.unknownFields.size
        // No emptiness check is needed here: the repeated adapter adds 0 for an empty list, and
        // otherwise it sums a tag key, a length prefix and the encoded size of each entry.
        size += TrayEntryView.ADAPTER.asRepeated().encodedSizeWithTag(1, value.entries)
        if (value.next_cursor != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.next_cursor)
        if (value.has_more != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.has_more)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: TrayResponse) {
        // Each element is written as its own tag-1 record, in list order; an empty list writes
        // nothing.
        TrayEntryView.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.entries)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: TrayResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.next_cursor)
        // Written last in reverse, so the entries come first in the finished bytes, still in list
        // order.
        TrayEntryView.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.entries)
      }

      public override fun decode(reader: ProtoReader): TrayResponse {
        // Entries accumulate in wire order, and each tag-1 occurrence adds one element, unlike the
        // scalar fields, where a later value replaces an earlier one.
        val entries = mutableListOf<TrayEntryView>()
        var next_cursor: String = ""
        var has_more: Boolean = false
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> entries.add(TrayEntryView.ADAPTER.decode(reader))
            2 -> next_cursor = ProtoAdapter.STRING.decode(reader)
            3 -> has_more = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return TrayResponse(
          entries = entries,
          next_cursor = next_cursor,
          has_more = has_more,
          unknownFields = unknownFields
        )
      }

      // redactElements applies TrayEntryView's redact to each entry; the cursor and flag are kept
      // and unknownFields is dropped.
      public override fun redact(`value`: TrayResponse): TrayResponse = TrayResponse(
        entries = value.entries.redactElements(TrayEntryView.ADAPTER),
        next_cursor = value.next_cursor,
        has_more = value.has_more,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
