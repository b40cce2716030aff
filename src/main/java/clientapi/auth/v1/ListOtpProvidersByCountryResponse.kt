/*
 * Holds one reply made of a country's ISO2 string, its calling code and a list of
 * OtpCountryProviderOption entries, and turns it into protobuf bytes and back through the Wire
 * ADAPTER in the companion. decode collects each field and hands them to the constructor, where
 * the provider list becomes a read-only copy; encodedSize and both encode methods read the same
 * properties back out. Proto3 defaults ("" and 0) are skipped on write and come back as the
 * starting values on read. Tags the adapter does not know are kept in unknownFields and written
 * again after the known ones. Instances have no builder, so a change means constructing a new
 * object.
 */
package clientapi.auth.v1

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

/**
 * All three declared fields must be passed in; only unknownFields has a default, the empty
 * ByteString, which fits a message built in code rather than decoded.
 */
class ListOtpProvidersByCountryResponse(
  val country_iso2: String,
  val country_calling_code: Int,
  providers: List<OtpCountryProviderOption>,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ListOtpProvidersByCountryResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * Passing the caller's list through immutableCopyOf gives a read-only property, so adding to the
   * original list afterwards does not alter this message.
   */
  val providers: List<OtpCountryProviderOption> = immutableCopyOf("providers", providers)

  /**
   * The second type argument of Message is Nothing, so no builder exists and every call throws
   * AssertionError.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ListOtpProvidersByCountryResponse) return false
    // Retained unknown tags take part in equality, so two replies with the same declared fields
    // but different unknown bytes are not equal; providers compare element by element and in
    // order.
    if (unknownFields != other.unknownFields) return false
    if (country_iso2 != other.country_iso2) return false
    if (country_calling_code != other.country_calling_code) return false
    if (providers != other.providers) return false
    return true
  }

  override fun hashCode(): Int {
    // Uses the hash cached in Message, where 0 means not yet computed. The fields fold in with
    // factor 37 as ((u*37 + c)*37 + n)*37 + p, over the hashes of unknownFields, country_iso2,
    // country_calling_code and providers. A real result of 0 is recomputed on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + country_iso2.hashCode()
      result = result * 37 + country_calling_code.hashCode()
      result = result * 37 + providers.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """country_iso2=${sanitize(country_iso2)}"""
    result += """country_calling_code=$country_calling_code"""
    // The calling code is always printed, even when 0, but providers appear only when the list is
    // non-empty.
    if (providers.isNotEmpty()) result += """providers=$providers"""
    return result.joinToString(prefix = "ListOtpProvidersByCountryResponse{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ListOtpProvidersByCountryResponse> = object :
        ProtoAdapter<ListOtpProvidersByCountryResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      ListOtpProvidersByCountryResponse::class, 
      "type.googleapis.com/clientapi.auth.v1.ListOtpProvidersByCountryResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/auth/v1/auth.proto"
    ) {
      override fun encodedSize(`value`: ListOtpProvidersByCountryResponse): Int {
        // Starts from the raw unknown-field byte count and adds only the fields that encode
        // actually writes; both must skip the same default values, or a parent's length prefix
        // would not match the bytes.
        var size = value.unknownFields.size
        if (value.country_iso2 != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.country_iso2)
        if (value.country_calling_code != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2,
            value.country_calling_code)
        // The repeated adapter counts one tag-3 record per provider and adds nothing for an empty
        // list, so no guard is needed.
        size += OtpCountryProviderOption.ADAPTER.asRepeated().encodedSizeWithTag(3, value.providers)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: ListOtpProvidersByCountryResponse) {
        if (value.country_iso2 != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.country_iso2)
        if (value.country_calling_code != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.country_calling_code)
        OtpCountryProviderOption.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.providers)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so fields go in reverse order (unknown
      // fields, then 3, 2, 1) to give the same byte order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: ListOtpProvidersByCountryResponse) {
        writer.writeBytes(value.unknownFields)
        OtpCountryProviderOption.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.providers)
        if (value.country_calling_code != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.country_calling_code)
        if (value.country_iso2 != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.country_iso2)
      }

      // Each field starts at its proto3 default, so absent tags leave "" and 0. A repeated tag 1
      // or 2 overwrites the earlier value, each tag-3 record appends one provider in arrival
      // order, and any other tag ends up in the bytes that forEachTag returns.
      override fun decode(reader: ProtoReader): ListOtpProvidersByCountryResponse {
        var country_iso2: String = ""
        var country_calling_code: Int = 0
        val providers = mutableListOf<OtpCountryProviderOption>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> country_iso2 = ProtoAdapter.STRING.decode(reader)
            2 -> country_calling_code = ProtoAdapter.UINT32.decode(reader)
            3 -> providers.add(OtpCountryProviderOption.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return ListOtpProvidersByCountryResponse(
          country_iso2 = country_iso2,
          country_calling_code = country_calling_code,
          providers = providers,
          unknownFields = unknownFields
        )
      }

      // Providers are redacted by their own adapter, unknown fields are dropped, and the other
      // declared fields are kept as is.
      override fun redact(`value`: ListOtpProvidersByCountryResponse): ListOtpProvidersByCountryResponse =
          ListOtpProvidersByCountryResponse(
        country_iso2 = value.country_iso2,
        country_calling_code = value.country_calling_code,
        providers = value.providers.redactElements(OtpCountryProviderOption.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed serialization version id for this class.
     */
    private const val serialVersionUID: Long = 0L
  }
}
