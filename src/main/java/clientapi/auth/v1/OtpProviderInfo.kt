/*
 * Carries a provider's display name and optional button details as an immutable proto3 message,
 * with a companion ADAPTER that sizes, writes, reads and redacts it. OtpCountryProviderOption and
 * OtpProviderOption embed it as their info field and call this adapter's size, encode, decode and
 * redact methods, so a change to its tags or defaults reaches both of them.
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

class OtpProviderInfo(
  val name: String,
  val button_details: ButtonDetails?,
  unknownFields: ByteString
) : Message<OtpProviderInfo, Nothing>(ADAPTER, unknownFields) {
  // This message has no builder.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  /**
   * unknownFields is compared first, so messages with equal name and button_details but different
   * unrecognised bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is OtpProviderInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (name != other.name) return false
    if (button_details != other.button_details) return false
    return true
  }

  /**
   * The cached inherited hashCode is reused unless it is 0, and the result mixes unknownFields,
   * name and button_details with multiplier 37.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + name.hashCode()
      result = result * 37 + (button_details?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // name passes through sanitize before joining, while button_details relies on its own
    // toString.
    result += "name=${sanitize(name)}"
    if (button_details != null) result += "button_details=$button_details"
    return result.joinToString(prefix = "OtpProviderInfo{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<OtpProviderInfo> = object : ProtoAdapter<OtpProviderInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      OtpProviderInfo::class, 
      "type.googleapis.com/clientapi.auth.v1.OtpProviderInfo",
      Syntax.PROTO_3,
      null, 
      "clientapi/auth/v1/auth.proto"
    ) {
      override fun encodedSize(value: OtpProviderInfo): Int {
        var size = value.unknownFields.size
        // A name equal to the proto3 default is not written, and decode starts from that same
        // default, so both cases round-trip alike. Example: name "ab" costs one key byte, one
        // length byte and two data bytes, 4 in total.
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
        if (value.button_details != null) size += ButtonDetails.ADAPTER.encodedSizeWithTag(2, value.button_details)
        return size
      }

      override fun encode(writer: ProtoWriter, value: OtpProviderInfo) {
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
        if (value.button_details != null) ButtonDetails.ADAPTER.encodeWithTag(writer, 2, value.button_details)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: OtpProviderInfo) {
        // Unknown bytes go in first and tags descend, because the reverse writer prepends; the
        // output order matches the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.button_details != null) ButtonDetails.ADAPTER.encodeWithTag(writer, 2, value.button_details)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
      }

      override fun decode(reader: ProtoReader): OtpProviderInfo {
        var name: String = ""
        var button_details: ButtonDetails? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 occurs more than once, the last occurrence wins. A repeated tag 2 likewise
            // replaces button_details instead of merging it.
            1 -> name = ProtoAdapter.STRING.decode(reader)
            2 -> button_details = ButtonDetails.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return OtpProviderInfo(
          name = name,
          button_details = button_details,
          unknownFields = unknownFields
        )
      }

      // name is kept unchanged, button_details is redacted by its own adapter and unknownFields is
      // cleared.
      override fun redact(value: OtpProviderInfo): OtpProviderInfo = OtpProviderInfo(
        name = value.name,
        button_details = value.button_details?.let(ButtonDetails.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
