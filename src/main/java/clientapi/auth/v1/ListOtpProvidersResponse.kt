/*
 * Holds a reply with a country ISO2 string, a calling code and a list of OtpProviderOption
 * entries, and its companion ADAPTER converts it to and from protobuf bytes. The layout is tag 1
 * for the country string, tag 2 for the calling code as UINT32 and tag 3 repeated for providers.
 * Each provider is sized, encoded, decoded and redacted through OtpProviderOption.ADAPTER. decode
 * fills locals from the tags and passes them to the constructor, which turns the list into a
 * read-only copy. Default values are left out on write, and unknown tags are carried through in
 * unknownFields.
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
 * Only unknownFields has a default; the other three must be given, and an empty providers list is
 * allowed.
 */
class ListOtpProvidersResponse(
  val country_iso2: String,
  val country_calling_code: Int,
  providers: List<OtpProviderOption>,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ListOtpProvidersResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * The constructor's list is replaced by the immutableCopyOf result, so this property cannot be
   * changed through the list the caller passed in.
   */
  val providers: List<OtpProviderOption> = immutableCopyOf("providers", providers)

  /**
   * Always throws, since the Nothing type argument means no builder type exists.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ListOtpProvidersResponse) return false
    // Unknown bytes are compared too; providers must match in both content and order.
    if (unknownFields != other.unknownFields) return false
    if (country_iso2 != other.country_iso2) return false
    if (country_calling_code != other.country_calling_code) return false
    if (providers != other.providers) return false
    return true
  }

  override fun hashCode(): Int {
    // Zero marks the hash cached in Message as not yet computed. Example: the fold runs u, then
    // u*37 + c, then that*37 + n, then that*37 + p, with u, c, n and p the hashes of
    // unknownFields, country_iso2, country_calling_code and providers.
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
    // An empty provider list is left out of the text, while the two scalar fields always appear.
    if (providers.isNotEmpty()) result += """providers=$providers"""
    return result.joinToString(prefix = "ListOtpProvidersResponse{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ListOtpProvidersResponse> = object :
        ProtoAdapter<ListOtpProvidersResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      ListOtpProvidersResponse::class, 
      "type.googleapis.com/clientapi.auth.v1.ListOtpProvidersResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/auth/v1/auth.proto"
    ) {
      override fun encodedSize(`value`: ListOtpProvidersResponse): Int {
        // Counts exactly what encode writes, skipping "" and 0, so that nested length prefixes
        // match the real output.
        var size = value.unknownFields.size
        if (value.country_iso2 != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.country_iso2)
        if (value.country_calling_code != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2,
            value.country_calling_code)
        // Adds one tag-3 length-delimited record per element, or nothing for an empty list.
        size += OtpProviderOption.ADAPTER.asRepeated().encodedSizeWithTag(3, value.providers)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: ListOtpProvidersResponse) {
        if (value.country_iso2 != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.country_iso2)
        if (value.country_calling_code != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.country_calling_code)
        OtpProviderOption.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.providers)
        writer.writeBytes(value.unknownFields)
      }

      // Written back to front, so the final bytes read tag 1, tag 2, tag 3 records, then unknown
      // fields, as in the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: ListOtpProvidersResponse) {
        writer.writeBytes(value.unknownFields)
        OtpProviderOption.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.providers)
        if (value.country_calling_code != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.country_calling_code)
        if (value.country_iso2 != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.country_iso2)
      }

      // Starts from "" and 0 so that missing tags keep proto3 defaults. A later tag 1 or 2
      // overwrites an earlier one, each tag-3 record adds one OtpProviderOption in order, and
      // other tags are collected into unknownFields.
      override fun decode(reader: ProtoReader): ListOtpProvidersResponse {
        var country_iso2: String = ""
        var country_calling_code: Int = 0
        val providers = mutableListOf<OtpProviderOption>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> country_iso2 = ProtoAdapter.STRING.decode(reader)
            2 -> country_calling_code = ProtoAdapter.UINT32.decode(reader)
            3 -> providers.add(OtpProviderOption.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return ListOtpProvidersResponse(
          country_iso2 = country_iso2,
          country_calling_code = country_calling_code,
          providers = providers,
          unknownFields = unknownFields
        )
      }

      // Providers are redacted by their own adapter, unknown fields are dropped, and the other
      // declared fields pass through unchanged.
      override fun redact(`value`: ListOtpProvidersResponse): ListOtpProvidersResponse =
          ListOtpProvidersResponse(
        country_iso2 = value.country_iso2,
        country_calling_code = value.country_calling_code,
        providers = value.providers.redactElements(OtpProviderOption.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed serialization version id for this class.
     */
    private const val serialVersionUID: Long = 0L
  }
}
