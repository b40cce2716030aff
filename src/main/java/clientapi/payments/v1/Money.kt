/*
 * Models a proto3 message carrying an amount as text plus a currency code, with a companion
 * adapter that measures, encodes, decodes and redacts it. Decoding starts both fields as empty
 * strings and overwrites them per tag, keeping unrecognized fields as raw bytes. Encoding skips
 * empty strings, the proto3 default, so an empty field and an absent field decode the same.
 * Equality and hashing both include the retained unknown bytes.
 */
package clientapi.payments.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import okio.ByteString

class Money(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
  )
  @JvmField
  public val value_: String,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
  )
  @JvmField
  public val currency: String,
  unknownFields: ByteString,
) : Message<Money, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Instances are built only through the constructor; this builder hook is hidden from Kotlin and
   * throws if reached.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Money) return false
    if (unknownFields != other.unknownFields) return false
    if (value_ != other.value_) return false
    if (currency != other.currency) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class with zero meaning not yet computed, so a message whose
    // hash is really 0 is recomputed on each call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + value_.hashCode()
      result = result * 37 + currency.hashCode()
      super.hashCode = result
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
      "type.googleapis.com/clientapi.payments.v1.Money", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/payments/v1/payments.proto"
    ) {
      override fun encodedSize(`value`: Money): Int {
        var size = value.unknownFields.size
        // These skip checks must match encode exactly, or the reported size would disagree with
        // the bytes written.
        if (value.value_ != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.value_)
        if (value.currency != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.currency)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: Money) {
        if (value.value_ != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.value_)
        if (value.currency != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.currency)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so steps run backwards (unknown bytes,
      // tag 2, tag 1) to give the same byte order as the forward encoder.
      override fun encode(writer: ReverseProtoWriter, `value`: Money) {
        writer.writeBytes(value.unknownFields)
        if (value.currency != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.currency)
        if (value.value_ != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.value_)
      }

      override fun decode(reader: ProtoReader): Money {
        var value_: String = ""
        var currency: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If a tag appears more than once, the last value read wins.
            1 -> value_ = ProtoAdapter.STRING.decode(reader)
            2 -> currency = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return Money(
          value_ = value_,
          currency = currency,
          unknownFields = unknownFields
        )
      }

      // Only the unknown fields are dropped; the amount and currency stay visible.
      override fun redact(`value`: Money): Money = Money(
        value_ = value.value_,
        currency = value.currency,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
