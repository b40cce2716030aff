/*
 * Holds a single OTP code string and converts it to and from protobuf bytes through the companion
 * ADAPTER, with tag 1 as its only known field. An empty code is the proto3 default: it is not
 * written and decodes back as "". Both constructor parameters have defaults, so
 * TmcellPurchaseProof() builds an empty message.
 */
package clientapi.gifts.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize

import okio.ByteString

/**
 * Proof for a Tmcell purchase; carries only the OTP code.
 */
public class TmcellPurchaseProof(
  public val otp_code: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<TmcellPurchaseProof, Nothing>(ADAPTER, unknownFields) {
  // Builders are not generated for this message.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  /**
   * Equality needs both the code and the preserved unknown field bytes to match.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TmcellPurchaseProof) return false
    if (unknownFields != other.unknownFields) return false
    if (otp_code != other.otp_code) return false
    return true
  }

  /**
   * Caches the hash in the inherited hashCode field, treating 0 as not yet computed.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + otp_code.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The code always appears in the text form, passed through sanitize, even when empty.
    result += """otp_code=${sanitize(otp_code)}"""
    return result.joinToString(prefix = "TmcellPurchaseProof{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<TmcellPurchaseProof> = object :
        ProtoAdapter<TmcellPurchaseProof>(
      FieldEncoding.LENGTH_DELIMITED, 
      TmcellPurchaseProof::class, 
      "type.googleapis.com/clientapi.gifts.v1.TmcellPurchaseProof", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      // For otp_code "123456" the size is one tag byte, one length byte and six bytes, 8 plus any
      // unknown field bytes. An empty code adds nothing.
      override fun encodedSize(`value`: TmcellPurchaseProof): Int {
        var size = value.unknownFields.size
        if (value.otp_code != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.otp_code)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: TmcellPurchaseProof) {
        if (value.otp_code != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.otp_code)
        writer.writeBytes(value.unknownFields)
      }

      // Unknown bytes are written first because the reverse writer prepends, which leaves them
      // after field 1 in the output.
      override fun encode(writer: ReverseProtoWriter, `value`: TmcellPurchaseProof) {
        writer.writeBytes(value.unknownFields)
        if (value.otp_code != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.otp_code)
      }

      // Any tag other than 1 is kept as unknown and returned by forEachTag. A repeated tag 1 keeps
      // the last code.
      override fun decode(reader: ProtoReader): TmcellPurchaseProof {
        var otp_code: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> otp_code = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return TmcellPurchaseProof(
          otp_code = otp_code,
          unknownFields = unknownFields
        )
      }

      // The code is copied unchanged, and only the unknown field bytes are dropped.
      override fun redact(`value`: TmcellPurchaseProof): TmcellPurchaseProof = TmcellPurchaseProof(
        otp_code = value.otp_code,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
