/*
 * Holds a proto3 request that pairs a transaction id with an idempotency key for sending a payment
 * one-time code again, together with the Wire ProtoAdapter that sizes, writes, reads and redacts
 * it. The encoders leave out any field equal to "", the proto3 default, so a message with both
 * strings empty and no unknown fields encodes to zero bytes. Decoding turns a missing field back
 * into "". Tags the adapter does not know are kept in unknownFields and written out again, so such
 * fields survive a decode and re-encode, and equality and hashing take them into account.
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

class ResendPaymentOtpRequest(
  val transaction_id: String = "",
  val idempotency_key: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ResendPaymentOtpRequest, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Kotlin callers cannot see this method, and it always throws; a changed copy is made by calling
   * the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for this message")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ResendPaymentOtpRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (transaction_id != other.transaction_id) return false
    if (idempotency_key != other.idempotency_key) return false
    return true
  }

  override fun hashCode(): Int {
    // The inherited hashCode field caches the result, with 0 meaning it has not been computed yet,
    // so a message whose true hash is 0 is computed again on each call and gets the same value.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies by 37 before adding the next field in declaration order, so swapping
      // the two string values usually gives a different hash.
      result = result * 37 + transaction_id.hashCode()
      result = result * 37 + idempotency_key.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """transaction_id=${sanitize(transaction_id)}"""
    result += """idempotency_key=${sanitize(idempotency_key)}"""
    return result.joinToString(prefix = "ResendPaymentOtpRequest{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ResendPaymentOtpRequest> = object : ProtoAdapter<ResendPaymentOtpRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      ResendPaymentOtpRequest::class, 
      "type.googleapis.com/clientapi.payments.v1.ResendPaymentOtpRequest", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/payments/v1/payments.proto"
    ) {
      // The result must equal the number of bytes encode writes. For example, transaction_id "abc"
      // adds 1 tag byte, 1 length byte and 3 data bytes, which is 5, while an empty string adds 0.
      override fun encodedSize(value: ResendPaymentOtpRequest): Int {
        var size = value.unknownFields.size
        if (value.transaction_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.transaction_id)
        if (value.idempotency_key != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.idempotency_key)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ResendPaymentOtpRequest) {
        if (value.transaction_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.transaction_id)
        if (value.idempotency_key != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.idempotency_key)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the back, so the steps run in reverse: unknown
      // fields first and tag 1 last. The output bytes then match the forward encoder.
      override fun encode(writer: ReverseProtoWriter, value: ResendPaymentOtpRequest) {
        writer.writeBytes(value.unknownFields)
        if (value.idempotency_key != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.idempotency_key)
        if (value.transaction_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.transaction_id)
      }

      override fun decode(reader: ProtoReader): ResendPaymentOtpRequest {
        var transaction_id: String = ""
        var idempotency_key: String = ""
        // forEachTag reads until the message ends and returns whatever bytes readUnknownField
        // collected. If tag 1 or 2 appears more than once, the last value overwrites the earlier
        // ones.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> transaction_id = ProtoAdapter.STRING.decode(reader)
            2 -> idempotency_key = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ResendPaymentOtpRequest(
          transaction_id = transaction_id,
          idempotency_key = idempotency_key,
          unknownFields = unknownFields
        )
      }

      // Redaction only drops unknownFields; both strings are copied as they are.
      override fun redact(value: ResendPaymentOtpRequest): ResendPaymentOtpRequest = ResendPaymentOtpRequest(
        transaction_id = value.transaction_id,
        idempotency_key = value.idempotency_key,
        unknownFields = ByteString.EMPTY
      )
    }
    private const val serialVersionUID: Long = 0L
  }
}
