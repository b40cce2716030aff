/*
 * Holds a purchase record (transaction id, optional Money amount, expiry as a Long and an OTP
 * attempt limit) and converts it to and from protobuf bytes through the companion ADAPTER.
 * encodedSize and both encode methods skip each field left at its proto3 default (empty string,
 * null, zero), so such fields cost no bytes and decode back to the same defaults. Tags that decode
 * does not know are kept as unknownFields. They are re-emitted on encode and counted by equals and
 * hashCode, while redact drops them.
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
 * Purchase context for a Tmcell transaction, including the OTP attempt limit.
 */
public class TmcellPurchaseContext(
  public val transaction_id: String,
  public val amount: Money?,
  public val expires_at_unix: Long,
  public val otp_max_attempts: Int,
  unknownFields: ByteString,
) : Message<TmcellPurchaseContext, Nothing>(ADAPTER, unknownFields) {
  // Builders are not generated for this message.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  /**
   * Two instances are equal only when all four fields and the preserved unknown field bytes match,
   * so a message with an extra unrecognized tag differs from one without it.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TmcellPurchaseContext) return false
    if (unknownFields != other.unknownFields) return false
    if (transaction_id != other.transaction_id) return false
    if (amount != other.amount) return false
    if (expires_at_unix != other.expires_at_unix) return false
    if (otp_max_attempts != other.otp_max_attempts) return false
    return true
  }

  /**
   * Caches the result in the inherited hashCode field, with 0 meaning not yet computed, so a
   * combination that happens to be 0 is recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + transaction_id.hashCode()
      result = result * 37 + amount.hashCode()
      result = result * 37 + expires_at_unix.hashCode()
      result = result * 37 + otp_max_attempts.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """transaction_id=${sanitize(transaction_id)}"""
    // A null amount is left out of the text, while the id and both numbers always appear, zero or
    // not.
    if (amount != null) result += """amount=$amount"""
    result += """expires_at_unix=$expires_at_unix"""
    result += """otp_max_attempts=$otp_max_attempts"""
    return result.joinToString(prefix = "TmcellPurchaseContext{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<TmcellPurchaseContext> = object :
        ProtoAdapter<TmcellPurchaseContext>(
      FieldEncoding.LENGTH_DELIMITED, 
      TmcellPurchaseContext::class, 
      "type.googleapis.com/clientapi.gifts.v1.TmcellPurchaseContext", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      // Adds tagged sizes only for non-default fields. For example, transaction_id "abc" alone
      // adds one tag byte, one length byte and three bytes, 5 in total, on top of the unknown
      // field bytes.
      override fun encodedSize(`value`: TmcellPurchaseContext): Int {
        var size = value.unknownFields.size
        if (value.transaction_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.transaction_id)
        if (value.amount != null) size += Money.ADAPTER.encodedSizeWithTag(2, value.amount)
        if (value.expires_at_unix != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(3, value.expires_at_unix)
        // A negative otp_max_attempts is still counted, and as a protobuf int32 varint it takes
        // ten bytes.
        if (value.otp_max_attempts != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.otp_max_attempts)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: TmcellPurchaseContext) {
        if (value.transaction_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.transaction_id)
        if (value.amount != null) Money.ADAPTER.encodeWithTag(writer, 2, value.amount)
        if (value.expires_at_unix != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.expires_at_unix)
        if (value.otp_max_attempts != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.otp_max_attempts)
        // Unknown fields go after the known ones, so re-encoding a decoded message keeps the bytes
        // it did not understand.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so fields are written last to first,
      // with the unknown bytes first, to come out in the same tag order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: TmcellPurchaseContext) {
        writer.writeBytes(value.unknownFields)
        if (value.otp_max_attempts != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.otp_max_attempts)
        if (value.expires_at_unix != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.expires_at_unix)
        if (value.amount != null) Money.ADAPTER.encodeWithTag(writer, 2, value.amount)
        if (value.transaction_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.transaction_id)
      }

      // Starts from the proto3 defaults so absent tags yield "", null and 0. If a tag repeats, the
      // later value replaces the earlier one, including the amount message.
      override fun decode(reader: ProtoReader): TmcellPurchaseContext {
        var transaction_id: String = ""
        var amount: Money? = null
        var expires_at_unix: Long = 0L
        var otp_max_attempts: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> transaction_id = ProtoAdapter.STRING.decode(reader)
            2 -> amount = Money.ADAPTER.decode(reader)
            3 -> expires_at_unix = ProtoAdapter.INT64.decode(reader)
            4 -> otp_max_attempts = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return TmcellPurchaseContext(
          transaction_id = transaction_id,
          amount = amount,
          expires_at_unix = expires_at_unix,
          otp_max_attempts = otp_max_attempts,
          unknownFields = unknownFields
        )
      }

      // Keeps the id, expiry and attempt limit unchanged, redacts only the nested amount through
      // Money's adapter, and clears the unknown field bytes.
      override fun redact(`value`: TmcellPurchaseContext): TmcellPurchaseContext = TmcellPurchaseContext(
        transaction_id = value.transaction_id,
        amount = value.amount?.let(Money.ADAPTER::redact),
        expires_at_unix = value.expires_at_unix,
        otp_max_attempts = value.otp_max_attempts,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
