/*
 * Returns account extras keyed by string, held in a proto3 map field under tag 1. The companion
 * ADAPTER builds a map adapter from the string adapter and AccountExtras.ADAPTER and routes
 * sizing, encoding and decoding through it, so every value is handled by AccountExtras' own
 * adapter. Unknown tags are kept in unknownFields and written after the map entries.
 */
package clientapi.accounts.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import okio.ByteString

/**
 * The constructor has no defaults, so callers must pass unknownFields explicitly, for example
 * ByteString.EMPTY.
 */
public class GetAccountExtrasResponse(
  accounts: Map<String, AccountExtras>,
  unknownFields: ByteString,
) : Message<GetAccountExtrasResponse, Nothing>(ADAPTER, unknownFields) {
  public val accounts: Map<String, AccountExtras> = immutableCopyOf("accounts", accounts)

  @Deprecated(
    message = "Builders are not supported in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetAccountExtrasResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (accounts != other.accounts) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Map hashCode does not depend on order, so two responses with the same entries hash the
      // same whatever their insertion order.
      result = result * 37 + accounts.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (accounts.isNotEmpty()) result += """accounts=$accounts"""
    return result.joinToString(prefix = "GetAccountExtrasResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<GetAccountExtrasResponse> = object :
        ProtoAdapter<GetAccountExtrasResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetAccountExtrasResponse::class, 
      "type.googleapis.com/clientapi.accounts.v1.GetAccountExtrasResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/accounts/v1/accounts.proto"
    ) {
      // Built on first use rather than when the companion object initializes; encodedSize, encode
      // and decode all share this one instance.
      public val accountsAdapter: ProtoAdapter<Map<String, AccountExtras>> by lazy {
        ProtoAdapter.newMapAdapter(ProtoAdapter.STRING, AccountExtras.ADAPTER)
      }

      override fun encodedSize(`value`: GetAccountExtrasResponse): Int {
        var size = value.unknownFields.size
        // Each map entry is written as a separate tag-1 record that holds its key and value, so an
        // empty map adds no bytes.
        size += accountsAdapter.encodedSizeWithTag(1, value.accounts)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: GetAccountExtrasResponse) {
        accountsAdapter.encodeWithTag(writer, 1, value.accounts)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: GetAccountExtrasResponse) {
        writer.writeBytes(value.unknownFields)
        // With only one known field, the reverse order just needs unknown fields written first so
        // that they end up last.
        accountsAdapter.encodeWithTag(writer, 1, value.accounts)
      }

      override fun decode(reader: ProtoReader): GetAccountExtrasResponse {
        val accounts = mutableMapOf<String, AccountExtras>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag-1 record decodes to one entry and putAll merges it in, so when a key
            // repeats, the later entry replaces the earlier one.
            1 -> accounts.putAll(accountsAdapter.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return GetAccountExtrasResponse(
          accounts = accounts,
          unknownFields = unknownFields
        )
      }

      // Only unknown fields are dropped; the AccountExtras values are kept as they are and not
      // passed through AccountExtras.ADAPTER.redact.
      override fun redact(`value`: GetAccountExtrasResponse): GetAccountExtrasResponse = GetAccountExtrasResponse(
        accounts = value.accounts,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
