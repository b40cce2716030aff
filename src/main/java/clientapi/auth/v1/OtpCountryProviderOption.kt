/*
 * Holds one provider choice with its access policy and optional descriptive info as an immutable
 * proto3 message, and converts it to and from protobuf bytes through the companion ADAPTER. The
 * adapter's size, encode and decode paths all use tags 1, 2 and 3. Unrecognised tags and enum
 * numbers are carried in unknownFields, so decoding and then re-encoding keeps them. newBuilder
 * always throws, so the constructor is the only way to create an instance.
 */
package clientapi.auth.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

class OtpCountryProviderOption(
  val provider: OtpProvider,
  val access_policy: OtpAccessPolicy,
  val info: OtpProviderInfo?,
  unknownFields: ByteString
) : Message<OtpCountryProviderOption, Nothing>(ADAPTER, unknownFields) {
  // This message has no builder.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  /**
   * Equality includes unknownFields, so two messages that differ only in bytes this class cannot
   * interpret compare unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is OtpCountryProviderOption) return false
    if (unknownFields != other.unknownFields) return false
    if (provider != other.provider) return false
    if (access_policy != other.access_policy) return false
    if (info != other.info) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is the cached field inherited from Message, and zero means not yet computed. A
    // message whose computed hash is exactly 0 therefore recomputes it on every call; caching is
    // sound only because every property is a val.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + provider.hashCode()
      result = result * 37 + access_policy.hashCode()
      result = result * 37 + (info?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "provider=$provider"
    result += "access_policy=$access_policy"
    // info is listed only when present, while both enums always appear, even when UNSPECIFIED.
    if (info != null) result += "info=$info"
    return result.joinToString(prefix = "OtpCountryProviderOption{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<OtpCountryProviderOption> = object : ProtoAdapter<OtpCountryProviderOption>(
      FieldEncoding.LENGTH_DELIMITED, 
      OtpCountryProviderOption::class, 
      "type.googleapis.com/clientapi.auth.v1.OtpCountryProviderOption",
      Syntax.PROTO_3,
      null, 
      "clientapi/auth/v1/auth.proto"
    ) {
      // This must skip exactly the fields that encode skips, because an enclosing message uses the
      // result as the length prefix. Example: with only provider set to an enum number below 128
      // and no unknown fields, the tag 1 key takes one byte and the varint one byte, so the size
      // is 2.
      override fun encodedSize(value: OtpCountryProviderOption): Int {
        var size = value.unknownFields.size
        if (value.provider != OtpProvider.OTP_PROVIDER_UNSPECIFIED) size += OtpProvider.ADAPTER.encodedSizeWithTag(1, value.provider)
        if (value.access_policy != OtpAccessPolicy.OTP_ACCESS_POLICY_UNSPECIFIED) size += OtpAccessPolicy.ADAPTER.encodedSizeWithTag(2, value.access_policy)
        if (value.info != null) size += OtpProviderInfo.ADAPTER.encodedSizeWithTag(3, value.info)
        return size
      }

      override fun encode(writer: ProtoWriter, value: OtpCountryProviderOption) {
        if (value.provider != OtpProvider.OTP_PROVIDER_UNSPECIFIED) OtpProvider.ADAPTER.encodeWithTag(writer, 1, value.provider)
        if (value.access_policy != OtpAccessPolicy.OTP_ACCESS_POLICY_UNSPECIFIED) OtpAccessPolicy.ADAPTER.encodeWithTag(writer, 2, value.access_policy)
        if (value.info != null) OtpProviderInfo.ADAPTER.encodeWithTag(writer, 3, value.info)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so fields are written in descending tag
      // order with unknownFields first; the final bytes come out in the same order as the forward
      // encode.
      override fun encode(writer: ReverseProtoWriter, value: OtpCountryProviderOption) {
        writer.writeBytes(value.unknownFields)
        if (value.info != null) OtpProviderInfo.ADAPTER.encodeWithTag(writer, 3, value.info)
        if (value.access_policy != OtpAccessPolicy.OTP_ACCESS_POLICY_UNSPECIFIED) OtpAccessPolicy.ADAPTER.encodeWithTag(writer, 2, value.access_policy)
        if (value.provider != OtpProvider.OTP_PROVIDER_UNSPECIFIED) OtpProvider.ADAPTER.encodeWithTag(writer, 1, value.provider)
      }

      override fun decode(reader: ProtoReader): OtpCountryProviderOption {
        var provider: OtpProvider = OtpProvider.OTP_PROVIDER_UNSPECIFIED
        var access_policy: OtpAccessPolicy = OtpAccessPolicy.OTP_ACCESS_POLICY_UNSPECIFIED
        var info: OtpProviderInfo? = null
        // forEachTag returns the bytes of every field routed to readUnknownField or
        // addUnknownField. If a tag repeats, the later value replaces the earlier one, and info is
        // replaced rather than merged.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number this code does not know raises EnumConstantNotFoundException. Instead
            // of failing, the raw number is stored as an unknown varint and the field stays
            // UNSPECIFIED, so re-encoding writes the number back.
            1 -> try { provider = OtpProvider.ADAPTER.decode(reader) } catch (e: EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
            2 -> try { access_policy = OtpAccessPolicy.ADAPTER.decode(reader) } catch (e: EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
            3 -> info = OtpProviderInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return OtpCountryProviderOption(
          provider = provider,
          access_policy = access_policy,
          info = info,
          unknownFields = unknownFields
        )
      }

      // The redacted copy keeps both enums, redacts info through its own adapter and drops
      // unknownFields entirely.
      override fun redact(value: OtpCountryProviderOption): OtpCountryProviderOption = OtpCountryProviderOption(
        provider = value.provider,
        access_policy = value.access_policy,
        info = value.info?.let(OtpProviderInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
