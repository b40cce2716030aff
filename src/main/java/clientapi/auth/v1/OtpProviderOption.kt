/*
 * Describes one provider choice with access policy, availability and optional info as an immutable
 * proto3 message. It has the same first two fields as OtpCountryProviderOption, plus availability
 * at tag 3 and info at tag 5. The companion ADAPTER computes size, writes in forward or reverse
 * order, decodes and redacts, and all of these must agree on tag numbers. Unmatched tags and
 * unrecognised enum numbers survive a decode-encode round trip through unknownFields. newBuilder
 * always throws, so the constructor is the only way to build one.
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

class OtpProviderOption(
  val provider: OtpProvider,
  val access_policy: OtpAccessPolicy,
  val availability: OtpAvailability,
  val info: OtpProviderInfo?,
  unknownFields: ByteString
) : Message<OtpProviderOption, Nothing>(ADAPTER, unknownFields) {
  // This message has no builder.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  /**
   * Every field, including unknownFields, takes part, so a message decoded with extra unrecognised
   * data never equals one without it.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is OtpProviderOption) return false
    if (unknownFields != other.unknownFields) return false
    if (provider != other.provider) return false
    if (access_policy != other.access_policy) return false
    if (availability != other.availability) return false
    if (info != other.info) return false
    return true
  }

  /**
   * The inherited cache treats 0 as unset. All four fields are mixed after unknownFields with
   * multiplier 37, and info contributes 0 when absent.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + provider.hashCode()
      result = result * 37 + access_policy.hashCode()
      result = result * 37 + availability.hashCode()
      result = result * 37 + (info?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  /**
   * The three enums are always printed, even at their UNSPECIFIED values, and info is printed only
   * when non-null.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "provider=$provider"
    result += "access_policy=$access_policy"
    result += "availability=$availability"
    if (info != null) result += "info=$info"
    return result.joinToString(prefix = "OtpProviderOption{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<OtpProviderOption> = object : ProtoAdapter<OtpProviderOption>(
      FieldEncoding.LENGTH_DELIMITED, 
      OtpProviderOption::class, 
      "type.googleapis.com/clientapi.auth.v1.OtpProviderOption",
      Syntax.PROTO_3,
      null, 
      "clientapi/auth/v1/auth.proto"
    ) {
      // Each enum left at UNSPECIFIED adds nothing. info at tag 5 has the one-byte key 42 ((5 shl
      // 3) or 2), followed by a length varint and the nested body. So an info whose body is 4
      // bytes adds 1 + 1 + 4 = 6 bytes.
      override fun encodedSize(value: OtpProviderOption): Int {
        var size = value.unknownFields.size
        if (value.provider != OtpProvider.OTP_PROVIDER_UNSPECIFIED) size += OtpProvider.ADAPTER.encodedSizeWithTag(1, value.provider)
        if (value.access_policy != OtpAccessPolicy.OTP_ACCESS_POLICY_UNSPECIFIED) size += OtpAccessPolicy.ADAPTER.encodedSizeWithTag(2, value.access_policy)
        if (value.availability != OtpAvailability.OTP_AVAILABILITY_UNSPECIFIED) size += OtpAvailability.ADAPTER.encodedSizeWithTag(3, value.availability)
        if (value.info != null) size += OtpProviderInfo.ADAPTER.encodedSizeWithTag(5, value.info)
        return size
      }

      // Fields are written in ascending tag order, and unknownFields goes last, so preserved bytes
      // follow the known fields.
      override fun encode(writer: ProtoWriter, value: OtpProviderOption) {
        if (value.provider != OtpProvider.OTP_PROVIDER_UNSPECIFIED) OtpProvider.ADAPTER.encodeWithTag(writer, 1, value.provider)
        if (value.access_policy != OtpAccessPolicy.OTP_ACCESS_POLICY_UNSPECIFIED) OtpAccessPolicy.ADAPTER.encodeWithTag(writer, 2, value.access_policy)
        if (value.availability != OtpAvailability.OTP_AVAILABILITY_UNSPECIFIED) OtpAvailability.ADAPTER.encodeWithTag(writer, 3, value.availability)
        if (value.info != null) OtpProviderInfo.ADAPTER.encodeWithTag(writer, 5, value.info)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends, so this is the forward sequence mirrored: unknownFields
      // first, then tags 5, 3, 2 and 1.
      override fun encode(writer: ReverseProtoWriter, value: OtpProviderOption) {
        writer.writeBytes(value.unknownFields)
        if (value.info != null) OtpProviderInfo.ADAPTER.encodeWithTag(writer, 5, value.info)
        if (value.availability != OtpAvailability.OTP_AVAILABILITY_UNSPECIFIED) OtpAvailability.ADAPTER.encodeWithTag(writer, 3, value.availability)
        if (value.access_policy != OtpAccessPolicy.OTP_ACCESS_POLICY_UNSPECIFIED) OtpAccessPolicy.ADAPTER.encodeWithTag(writer, 2, value.access_policy)
        if (value.provider != OtpProvider.OTP_PROVIDER_UNSPECIFIED) OtpProvider.ADAPTER.encodeWithTag(writer, 1, value.provider)
      }

      // Every local starts at its proto3 default, so any field missing from the input keeps
      // UNSPECIFIED or null.
      override fun decode(reader: ProtoReader): OtpProviderOption {
        var provider: OtpProvider = OtpProvider.OTP_PROVIDER_UNSPECIFIED
        var access_policy: OtpAccessPolicy = OtpAccessPolicy.OTP_ACCESS_POLICY_UNSPECIFIED
        var availability: OtpAvailability = OtpAvailability.OTP_AVAILABILITY_UNSPECIFIED
        var info: OtpProviderInfo? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An EnumConstantNotFoundException leaves the field at UNSPECIFIED and records the raw
            // number as an unknown varint under the same tag, which encode later emits from
            // unknownFields.
            1 -> try { provider = OtpProvider.ADAPTER.decode(reader) } catch (e: EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
            2 -> try { access_policy = OtpAccessPolicy.ADAPTER.decode(reader) } catch (e: EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
            3 -> try { availability = OtpAvailability.ADAPTER.decode(reader) } catch (e: EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
            // Tag 4 has no case, so it reaches else like any other unmatched tag and is kept in
            // unknownFields; a repeated tag 5 replaces info instead of merging.
            5 -> info = OtpProviderInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return OtpProviderOption(
          provider = provider,
          access_policy = access_policy,
          availability = availability,
          info = info,
          unknownFields = unknownFields
        )
      }

      // The redacted copy keeps all three enums, redacts info recursively and replaces
      // unknownFields with an empty ByteString.
      override fun redact(value: OtpProviderOption): OtpProviderOption = OtpProviderOption(
        provider = value.provider,
        access_policy = value.access_policy,
        availability = value.availability,
        info = value.info?.let(OtpProviderInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
