/*
 * Defines a message type with no declared fields that can still carry and round-trip unknown
 * protobuf fields through Wire. Its ADAPTER computes the size, encodes and decodes purely from the
 * preserved unknownFields bytes.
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
 * unknownFields defaults to empty, so TmcellPayment() is the standard empty instance that encodes
 * to zero bytes.
 */
public class TmcellPayment(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<TmcellPayment, Nothing>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Nothing = throw
      AssertionError("TmcellPayment.newBuilder is not supported for messages with extensions.")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TmcellPayment) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * The hash is computed from the unknown bytes on each call and is not cached.
   */
  public override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Always prints an empty body, even when unknownFields contains bytes.
   */
  public override fun toString(): String = "TmcellPayment{}"

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<TmcellPayment> = object : ProtoAdapter<TmcellPayment>(
      FieldEncoding.LENGTH_DELIMITED, 
      TmcellPayment::class, 
      "type.googleapis.com/clientapi.gifts.v1.TmcellPayment", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      public override fun encodedSize(`value`: TmcellPayment): Int {
        var size = value.unknownFields.size
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: TmcellPayment) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: TmcellPayment) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): TmcellPayment {
        // Every tag is routed to readUnknownField, so the whole payload is kept as unknown bytes.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return TmcellPayment(
          unknownFields = unknownFields
        )
      }

      // Removes every unknown byte, which leaves an instance equal to TmcellPayment().
      public override fun redact(`value`: TmcellPayment): TmcellPayment = TmcellPayment(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
