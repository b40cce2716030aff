/*
 * Wraps a single country code as an immutable proto3 request message, and the companion ADAPTER
 * converts it to and from the protobuf wire format. Both constructor arguments have defaults, so a
 * bare constructor call gives an empty request. That request encodes to nothing beyond its unknown
 * bytes, and it has none by default. Equality and hashing cover the code plus any retained unknown
 * bytes, toString shows only the code, and redact strips the unknown bytes.
 */
package clientapi.auth.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class ListOtpProvidersByCountryRequest(
  country_iso2: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ListOtpProvidersByCountryRequest, Nothing>(ADAPTER, unknownFields) {
  /**
   * The ISO 3166 (2-character - ISO2) code for the country of interest
   * e.g. "US" for the United States
   */
  public val country_iso2: String = country_iso2

  override public fun newBuilder(): Nothing = throw
      AssertionError("Builders are not supported for proto3 messages")

  override public fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ListOtpProvidersByCountryRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (country_iso2 != other.country_iso2) return false
    return true
  }

  override public fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // With one field, the cached hash is unknownFields.hashCode() * 37 +
      // country_iso2.hashCode().
      result = result * 37 + country_iso2.hashCode()
      hashCode = result
    }
    return result
  }

  override public fun toString(): String {
    val result = mutableListOf<String>()
    result += """country_iso2=${sanitize(country_iso2)}"""
    return result.joinToString(prefix = "ListOtpProvidersByCountryRequest{", separator = ", ",
        postfix = "}")
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<ListOtpProvidersByCountryRequest> = object :
        ProtoAdapter<ListOtpProvidersByCountryRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      ListOtpProvidersByCountryRequest::class, 
      "type.googleapis.com/clientapi.auth.v1.ListOtpProvidersByCountryRequest", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/auth/v1/auth.proto"
    ) {
      // For "US" this gives key byte 0x0A (tag 1, length-delimited), length byte 2 and two data
      // bytes, so 4 bytes plus any unknown bytes. An empty code adds nothing.
      override fun encodedSize(value: ListOtpProvidersByCountryRequest): Int {
        var size = value.unknownFields.size
        if (value.country_iso2 != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.country_iso2)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ListOtpProvidersByCountryRequest) {
        if (value.country_iso2 != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.country_iso2)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: ListOtpProvidersByCountryRequest) {
        // With one known field, the reverse order only matters for the unknown bytes, which are
        // written first so that they end up after field 1.
        writer.writeBytes(value.unknownFields)
        if (value.country_iso2 != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.country_iso2)
      }

      override fun decode(reader: ProtoReader): ListOtpProvidersByCountryRequest {
        var country_iso2: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Any other tag is kept as raw bytes by readUnknownField and returned from forEachTag,
            // so it survives a decode and re-encode. If tag 1 repeats, the last value wins.
            1 -> country_iso2 = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ListOtpProvidersByCountryRequest(
          country_iso2 = country_iso2,
          unknownFields = unknownFields
        )
      }

      // Redaction keeps the country code and drops only the unknown bytes.
      override fun redact(value: ListOtpProvidersByCountryRequest): ListOtpProvidersByCountryRequest = ListOtpProvidersByCountryRequest(
        country_iso2 = value.country_iso2,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
