/*
 * Holds a proto3 message that carries a transaction id and an OTP code, along with the Wire
 * ProtoAdapter that converts it to and from protobuf bytes. The encoders skip fields that equal
 * "", and decode fills in "" for any field that is absent. Other tags go into unknownFields and
 * are written back out. equals and hashCode compare unknownFields and both strings.
 */
package clientapi.payments.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

class TmcellConfirm(
  val transaction_id: String = "",
  val otp_code: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<TmcellConfirm, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws and is hidden from Kotlin; build new instances with the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for this message")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TmcellConfirm) return false
    if (unknownFields != other.unknownFields) return false
    if (transaction_id != other.transaction_id) return false
    if (otp_code != other.otp_code) return false
    return true
  }

  override fun hashCode(): Int {
    // The value is cached in the inherited field after the first computation; 0 means not cached
    // yet.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + transaction_id.hashCode()
      // Field order matters here: the otp_code hash is added last, after the running result has
      // been multiplied by 37.
      result = result * 37 + otp_code.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """transaction_id=${sanitize(transaction_id)}"""
    result += """otp_code=${sanitize(otp_code)}"""
    return result.joinToString(prefix = "TmcellConfirm{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TmcellConfirm> = object : ProtoAdapter<TmcellConfirm>(
      FieldEncoding.LENGTH_DELIMITED, 
      TmcellConfirm::class, 
      "type.googleapis.com/clientapi.payments.v1.TmcellConfirm", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/payments/v1/payments.proto"
    ) {
      // Must stay consistent with both encode methods. For example, otp_code "1234" adds 1 + 1 + 4
      // = 6 bytes, and an empty string adds nothing.
      override fun encodedSize(value: TmcellConfirm): Int {
        var size = value.unknownFields.size
        if (value.transaction_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.transaction_id)
        if (value.otp_code != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.otp_code)
        return size
      }

      override fun encode(writer: ProtoWriter, value: TmcellConfirm) {
        if (value.transaction_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.transaction_id)
        if (value.otp_code != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.otp_code)
        writer.writeBytes(value.unknownFields)
      }

      // Runs in reverse field order because the reverse writer prepends each write, so tag 1 still
      // comes first in the final bytes.
      override fun encode(writer: ReverseProtoWriter, value: TmcellConfirm) {
        writer.writeBytes(value.unknownFields)
        if (value.otp_code != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.otp_code)
        if (value.transaction_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.transaction_id)
      }

      override fun decode(reader: ProtoReader): TmcellConfirm {
        var transaction_id: String = ""
        var otp_code: String = ""
        // Strings for tags 1 and 2 are decoded in place; the last occurrence wins. Every other tag
        // is collected into the returned unknown-field bytes.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> transaction_id = ProtoAdapter.STRING.decode(reader)
            2 -> otp_code = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return TmcellConfirm(
          transaction_id = transaction_id,
          otp_code = otp_code,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are removed; transaction_id and otp_code are kept unchanged.
      override fun redact(value: TmcellConfirm): TmcellConfirm = TmcellConfirm(
        transaction_id = value.transaction_id,
        otp_code = value.otp_code,
        unknownFields = ByteString.EMPTY
      )
    }
    private const val serialVersionUID: Long = 0L
  }
}
