/*
 * Carries one page of business accounts, a next_cursor string and a has_more flag as an immutable
 * proto3 message. The companion ADAPTER converts it to and from protobuf binary. Each account goes
 * through BusinessAccount.ADAPTER as its own length-delimited tag 1 entry, so the nested encoding
 * follows that class's rules. decode collects accounts in wire order and keeps unrecognized fields
 * as raw bytes, which encode writes back after the known fields.
 */
package clientapi.business.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.redactElements
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

/**
 * An empty next_cursor and a false has_more are the defaults and are left off the wire, so a
 * reader sees the same values whether or not the sender set them.
 */
public class ListBusinessAccountsResponse(
  accounts: List<BusinessAccount> = emptyList(),
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY
  )
  public val next_cursor: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    schemaIndex = 2,
    label = WireField.Label.OMIT_IDENTITY
  )
  public val has_more: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ListBusinessAccountsResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * accounts is declared in the body so the constructor argument passes through immutableCopyOf
   * before it is stored.
   */
  @field:WireField(
    tag = 1,
    adapter = "clientapi.business.v1.BusinessAccount#ADAPTER",
    schemaIndex = 0,
    label = WireField.Label.REPEATED
  )
  public val accounts: List<BusinessAccount> = immutableCopyOf("accounts", accounts)

  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in proto2 syntax. Use copy() instead. https://square.github.io/wire/wire_compiler/#do-not-generate-builders")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ListBusinessAccountsResponse) return false
    // Unknown bytes take part in equality, matching BusinessAccount.
    if (unknownFields != other.unknownFields) return false
    if (accounts != other.accounts) return false
    if (next_cursor != other.next_cursor) return false
    if (has_more != other.has_more) return false
    return true
  }

  public override fun hashCode(): Int {
    // The cached value 0 means not computed, so a hash that really is 0 is recomputed on each
    // call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + accounts.hashCode()
      result = result * 37 + next_cursor.hashCode()
      // Boolean.hashCode gives 1231 for true and 1237 for false.
      result = result * 37 + has_more.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // accounts is listed only when non-empty, while the cursor (sanitized) and the flag always
    // appear.
    if (accounts.isNotEmpty()) result += """accounts=$accounts"""
    result += """next_cursor=${sanitize(next_cursor)}"""
    result += """has_more=$has_more"""
    return result.joinToString(prefix = "ListBusinessAccountsResponse{", separator = ", ", postfix =
        "}")
  }

  public fun copy(
    accounts: List<BusinessAccount> = this.accounts,
    next_cursor: String = this.next_cursor,
    has_more: Boolean = this.has_more,
    unknownFields: ByteString = this.unknownFields,
  ): ListBusinessAccountsResponse = ListBusinessAccountsResponse(accounts, next_cursor, has_more,
      unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ListBusinessAccountsResponse> = object :
        ProtoAdapter<ListBusinessAccountsResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      ListBusinessAccountsResponse::class, 
      "type.googleapis.com/clientapi.business.v1.ListBusinessAccountsResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/business/v1/business.proto"
    ) {
      // Example: has_more true adds 2 bytes, one key byte for tag 3 as a varint and one value
      // byte. An empty accounts list adds 0.
      public override fun encodedSize(`value`: ListBusinessAccountsResponse): Int {
        var size = value.unknownFields.size
        size += BusinessAccount.ADAPTER.asRepeated().encodedSizeWithTag(1, value.accounts)
        if (value.next_cursor != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.next_cursor)
        if (value.has_more != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.has_more)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: ListBusinessAccountsResponse) {
        // Each account is written as a separate tag 1 record, since message elements cannot be
        // packed.
        BusinessAccount.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.accounts)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: ListBusinessAccountsResponse)
          {
        // The reverse writer builds from the end, so unknown bytes are written first and tag 1
        // last, giving the forward byte order.
        writer.writeBytes(value.unknownFields)
        if (value.has_more != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.has_more)
        if (value.next_cursor != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.next_cursor)
        BusinessAccount.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.accounts)
      }

      public override fun decode(reader: ProtoReader): ListBusinessAccountsResponse {
        val accounts = mutableListOf<BusinessAccount>()
        var next_cursor: String = ""
        var has_more: Boolean = false
        // Each tag 1 appends one decoded account, so list order equals wire order. For tags 2 and
        // 3 the last occurrence wins, and any other tag is kept in unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> accounts.add(BusinessAccount.ADAPTER.decode(reader))
            2 -> next_cursor = ProtoAdapter.STRING.decode(reader)
            3 -> has_more = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ListBusinessAccountsResponse(
          accounts = accounts,
          next_cursor = next_cursor,
          has_more = has_more,
          unknownFields = unknownFields
        )
      }

      // Only accounts are redacted, each through BusinessAccount's redact. next_cursor and
      // has_more are kept and unknown bytes are dropped.
      public override fun redact(`value`: ListBusinessAccountsResponse):
          ListBusinessAccountsResponse = value.copy(
        accounts = value.accounts.redactElements(BusinessAccount.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
