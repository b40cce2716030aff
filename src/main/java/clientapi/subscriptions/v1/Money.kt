/*
 * Represents an amount of money as a Long count of minor units (tag 1) plus a currency string (tag
 * 2), with the companion ADAPTER handling sizing, encoding, decoding and redaction. Following
 * proto3 defaults, a zero amount or empty currency is never written, and a field absent on decode
 * keeps that default, so such values cannot be told apart from unset ones. Tags other than 1 and 2
 * are kept as unknown-field bytes and written back after the known fields.
 */
package clientapi.subscriptions.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class Money(
  public val amount_minor: Long = 0L,
  public val currency: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Money, Nothing>(ADAPTER, unknownFields) {

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Money) return false
    if (unknownFields != other.unknownFields) return false
    if (amount_minor != other.amount_minor) return false
    if (currency != other.currency) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + amount_minor.hashCode()
      // Fields are folded in declaration order with factor 37; for example, unknown-field hash h,
      // amount 5 and currency hash c give (h*37+5)*37+c, since a Long of 5 hashes to 5.
      result = result * 37 + currency.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """amount_minor=$amount_minor"""
    // The currency passes through Wire's sanitize before printing while the amount prints raw, and
    // both always appear even at their defaults.
    result += """currency=${sanitize(currency)}"""
    return result.joinToString(prefix = "Money{", separator = ", ", postfix = "}")
  }

  public override fun newBuilder(): Nothing =
      throw UnsupportedOperationException("Builders are deprecated and only available in proto2 syntax!")

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<Money> = object : ProtoAdapter<Money>(
      FieldEncoding.LENGTH_DELIMITED, 
      Money::class, 
      "type.googleapis.com/clientapi.subscriptions.v1.Money", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/subscriptions/v1/subscriptions.proto"
    ) {
      public override fun encodedSize(`value`: Money): Int {
        var size = value.unknownFields.size
        // INT64 writes a varint, so amount 150 takes a one-byte key plus two value bytes, and any
        // negative amount takes ten value bytes.
        if (value.amount_minor != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(1, value.amount_minor)
        if (value.currency != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.currency)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: Money) {
        if (value.amount_minor != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.amount_minor)
        if (value.currency != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.currency)
        writer.writeBytes(value.unknownFields)
      }

      // Fields are written in reverse because this writer builds output back to front, giving the
      // same amount, currency, unknown-fields order as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: Money) {
        writer.writeBytes(value.unknownFields)
        if (value.currency != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.currency)
        if (value.amount_minor != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.amount_minor)
      }

      public override fun decode(reader: ProtoReader): Money {
        var amount_minor: Long = 0L
        var currency: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag 1 or 2 overwrites the earlier value, so the last occurrence on the
            // wire wins.
            1 -> amount_minor = ProtoAdapter.INT64.decode(reader)
            2 -> currency = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Money(
          amount_minor = amount_minor,
          currency = currency,
          unknownFields = unknownFields
        )
      }

      // Redaction leaves amount and currency unchanged and only clears the unknown fields.
      public override fun redact(`value`: Money): Money = Money(
        amount_minor = value.amount_minor,
        currency = value.currency,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
