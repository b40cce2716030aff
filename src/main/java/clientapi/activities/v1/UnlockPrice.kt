/*
 * Holds a price amount with the text shown for it, and converts it to and from protobuf bytes
 * through the Wire ADAPTER. Tags it does not recognize are kept in unknownFields and written back
 * out on encode.
 */
package clientapi.activities.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

class UnlockPrice(
  amount: Double = 0.0,
  display_text: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<UnlockPrice, Nothing>(ADAPTER, unknownFields) {
  /**
   * Zero is the proto3 default and is not encoded, so an absent amount decodes as 0.0.
   */
  val amount: Double = amount

  /**
   * Text shown for the price.
   */
  val display_text: String = display_text

  // This message has no builder.
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for this message")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UnlockPrice) return false
    if (unknownFields != other.unknownFields) return false
    if (amount != other.amount) return false
    if (display_text != other.display_text) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    // Zero marks the cached hash as not yet computed, so a hash of exactly 0 is worked out again
    // on each call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + amount.hashCode()
      result = result * 37 + display_text.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Both fields are always listed, even at their defaults, and display_text is passed through
    // sanitize.
    result += """amount=$amount"""
    result += """display_text=${sanitize(display_text)}"""
    return result.joinToString(prefix = "UnlockPrice{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<UnlockPrice> = object : ProtoAdapter<UnlockPrice>(
      FieldEncoding.LENGTH_DELIMITED,
      UnlockPrice::class,
      "type.googleapis.com/clientapi.activities.v1.UnlockPrice",
      Syntax.PROTO_3,
      null,
      "clientapi/activities/v1/activities.proto"
    ) {
      override fun encodedSize(`value`: UnlockPrice): Int {
        var size = value.unknownFields.size
        // Double.equals tells -0.0 apart from 0.0, so -0.0 is encoded and keeps its sign on a
        // round trip; any amount that is encoded costs 1 tag byte plus 8 data bytes, 9 in all.
        if (!value.amount.equals(0.0)) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(1, value.amount)
        // A display_text of "$5" adds 1 tag byte, 1 length byte and 2 data bytes, 4 in all.
        if (value.display_text != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.display_text)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: UnlockPrice) {
        if (!value.amount.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.amount)
        if (value.display_text != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.display_text)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: UnlockPrice) {
        // Unknown fields are written first because the reverse writer fills from the end, so the
        // output reads tag 1, tag 2, then unknown fields, the same as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.display_text != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.display_text)
        if (!value.amount.equals(0.0)) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.amount)
      }

      override fun decode(reader: ProtoReader): UnlockPrice {
        var amount: Double = 0.0
        var display_text: String = ""
        // If a tag repeats, the last value read wins, and unrecognized tags are gathered into the
        // ByteString returned here.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> amount = ProtoAdapter.DOUBLE.decode(reader)
            2 -> display_text = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return UnlockPrice(
          amount = amount,
          display_text = display_text,
          unknownFields = unknownFields
        )
      }

      // Neither field is redacted, so redacting only drops the unknown fields.
      override fun redact(`value`: UnlockPrice): UnlockPrice = UnlockPrice(
        amount = value.amount,
        display_text = value.display_text,
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
