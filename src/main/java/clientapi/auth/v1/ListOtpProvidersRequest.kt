/*
 * Carries a request made of a phone_e164 string and a country ISO2 string, and its companion
 * ADAPTER turns it into protobuf bytes and back. Both fields are plain proto3 strings, so an empty
 * value is left out on encode and a missing one decodes as empty; the two cases cannot be told
 * apart. Unrecognised tags survive a decode and encode round trip through unknownFields, but
 * redact drops them.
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

class ListOtpProvidersRequest(
  val phone_e164: String,
  val country_iso2: String,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ListOtpProvidersRequest, Nothing>(ADAPTER, unknownFields) {
  /**
   * No builder exists and any call throws, so a changed copy has to be made with the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ListOtpProvidersRequest) return false
    // Unknown bytes count toward equality, so otherwise identical requests differ if one kept
    // extra tags.
    if (unknownFields != other.unknownFields) return false
    if (phone_e164 != other.phone_e164) return false
    if (country_iso2 != other.country_iso2) return false
    return true
  }

  override fun hashCode(): Int {
    // Computed once and cached in the hash field kept by Message: (u*37 + p)*37 + c, over the
    // hashes of unknownFields, phone_e164 and country_iso2. A computed value of 0 is not cached
    // and is worked out again on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + phone_e164.hashCode()
      result = result * 37 + country_iso2.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Both strings are always printed through sanitize, even when empty.
    result += """phone_e164=${sanitize(phone_e164)}"""
    result += """country_iso2=${sanitize(country_iso2)}"""
    return result.joinToString(prefix = "ListOtpProvidersRequest{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ListOtpProvidersRequest> = object :
        ProtoAdapter<ListOtpProvidersRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      ListOtpProvidersRequest::class, 
      "type.googleapis.com/clientapi.auth.v1.ListOtpProvidersRequest", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/auth/v1/auth.proto"
    ) {
      override fun encodedSize(`value`: ListOtpProvidersRequest): Int {
        // Must skip exactly the empty strings that encode skips, so the reported size equals the
        // bytes written.
        var size = value.unknownFields.size
        if (value.phone_e164 != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.phone_e164)
        if (value.country_iso2 != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.country_iso2)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: ListOtpProvidersRequest) {
        if (value.phone_e164 != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.phone_e164)
        if (value.country_iso2 != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.country_iso2)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter builds output back to front, so writing unknown fields, then tag 2,
      // then tag 1 yields tag 1, tag 2, unknown fields in the final bytes, as the forward encode
      // does.
      override fun encode(writer: ReverseProtoWriter, `value`: ListOtpProvidersRequest) {
        writer.writeBytes(value.unknownFields)
        if (value.country_iso2 != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.country_iso2)
        if (value.phone_e164 != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.phone_e164)
      }

      // Both strings start empty, and a repeated tag replaces the earlier value, so the last one
      // read wins.
      override fun decode(reader: ProtoReader): ListOtpProvidersRequest {
        var phone_e164: String = ""
        var country_iso2: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> phone_e164 = ProtoAdapter.STRING.decode(reader)
            2 -> country_iso2 = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ListOtpProvidersRequest(
          phone_e164 = phone_e164,
          country_iso2 = country_iso2,
          unknownFields = unknownFields
        )
      }

      // Only unknown fields are removed, so a redacted copy equals the original whenever the
      // original had none.
      override fun redact(`value`: ListOtpProvidersRequest): ListOtpProvidersRequest =
          ListOtpProvidersRequest(
        phone_e164 = value.phone_e164,
        country_iso2 = value.country_iso2,
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed serialization version id for this class.
     */
    private const val serialVersionUID: Long = 0L
  }
}
