/*
 * Carries an amount and a currency, both held as strings, as a protobuf message whose companion
 * ADAPTER handles size calculation, encoding, decoding and redaction. The amount lives in value_
 * as tag 1 and the currency is tag 2. Neither is parsed or checked here, so any text passes
 * through unchanged. Tags other than 1 and 2 are kept as unknownFields and written back on encode,
 * and the constructor has no defaults, so all three arguments must be supplied.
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
 * Original proto type: clientapi.gifts.v1.Money
 */
public class Money(
  public val `value_`: String,
  public val currency: String,
  unknownFields: ByteString,
) : Message<Money, Nothing>(ADAPTER, unknownFields) {
  // Builders are not generated for this message.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

  /**
   * Comparison is by exact string content, so "10" and "10.00" count as different amounts here,
   * and the unknown-field bytes must also match.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Money) return false
    if (unknownFields != other.unknownFields) return false
    if (value_ != other.value_) return false
    if (currency != other.currency) return false
    return true
  }

  /**
   * The hash follows the same caching rule: a zero in the inherited field triggers recomputation
   * from the unknown bytes, value_ and currency, in that order.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + value_.hashCode()
      result = result * 37 + currency.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """value_=${sanitize(value_)}"""
    result += """currency=${sanitize(currency)}"""
    return result.joinToString(prefix = "Money{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<Money> = object : ProtoAdapter<Money>(
      FieldEncoding.LENGTH_DELIMITED, 
      Money::class, 
      "type.googleapis.com/clientapi.gifts.v1.Money", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      // Each non-empty string adds tag, length and content bytes. A value_ of "9.99" with currency
      // "USD" gives 6 plus 5, 11 bytes before any unknown fields.
      override fun encodedSize(`value`: Money): Int {
        var size = value.unknownFields.size
        if (value.value_ != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.value_)
        if (value.currency != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.currency)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: Money) {
        if (value.value_ != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.value_)
        if (value.currency != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.currency)
        writer.writeBytes(value.unknownFields)
      }

      // Tag 2 is written before tag 1 here because the reverse writer prepends, so tag 1 still
      // comes first in the output.
      override fun encode(writer: ReverseProtoWriter, `value`: Money) {
        writer.writeBytes(value.unknownFields)
        if (value.currency != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.currency)
        if (value.value_ != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.value_)
      }

      override fun decode(reader: ProtoReader): Money {
        // The local is named value while the property is value_, and the constructor call below
        // maps one to the other. Absent tags leave "", and a repeated tag keeps its last value.
        var `value`: String = ""
        var currency: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> `value` = ProtoAdapter.STRING.decode(reader)
            2 -> currency = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Money(
          value_ = `value`,
          currency = currency,
          unknownFields = unknownFields
        )
      }

      // The amount and currency are kept, and only the unknown-field bytes are removed.
      override fun redact(`value`: Money): Money = Money(
        value_ = value.value_,
        currency = value.currency,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
