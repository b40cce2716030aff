/*
 * Represents a payment option with no fields of its own. Its adapter only passes through whatever
 * unknown bytes it read, so the encoded size equals the size of those bytes.
 */
package clientapi.gifts.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * The sole state is the preserved bytes, which default to empty.
 */
public class GooglePlayPayment(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GooglePlayPayment, Nothing>(ADAPTER, unknownFields) {
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GooglePlayPayment) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Hashing and equality depend only on the unknown bytes.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * The same text is printed regardless of the unknown bytes kept.
   */
  override fun toString(): String = "GooglePlayPayment{}"

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<GooglePlayPayment> = object :
        ProtoAdapter<GooglePlayPayment>(FieldEncoding.LENGTH_DELIMITED, GooglePlayPayment::class,
        "type.googleapis.com/clientapi.gifts.v1.GooglePlayPayment", Syntax.PROTO_3, null,
        "clientapi/gifts/v1/gifts.proto") {
      override fun encodedSize(value: GooglePlayPayment): Int = value.unknownFields.size

      override fun encode(writer: ProtoWriter, value: GooglePlayPayment) {
        writer.writeBytes(value.unknownFields)
      }

      // Only one item is written, so the reverse writer needs no reordering.
      override fun encode(writer: ReverseProtoWriter, value: GooglePlayPayment) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): GooglePlayPayment {
        // The message has no fields, so every tag is kept as an unknown field.
        val token = reader.beginMessage()
        // Reads until nextTag returns -1 at the message end.
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return GooglePlayPayment(unknownFields)
      }

      // Redaction drops all stored bytes, yielding an empty message.
      override fun redact(value: GooglePlayPayment): GooglePlayPayment =
          GooglePlayPayment(ByteString.EMPTY)
    }
  }
}
