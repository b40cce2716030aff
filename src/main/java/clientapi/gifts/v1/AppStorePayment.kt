/*
 * Models an empty protobuf message with no declared fields, so its whole content is the raw bytes
 * of whatever tags arrive, held as unknown fields. Its Wire adapter writes those bytes back
 * untouched when encoding, reads every incoming tag into them when decoding, and reports their
 * length as the encoded size. Equality and hashing compare nothing else.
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

class AppStorePayment(
  unknownFields: ByteString,
) : Message<AppStorePayment, Nothing>(ADAPTER, unknownFields) {
  // This message has no builder.
  @Deprecated(message = "Builders are not supported", level = DeprecationLevel.HIDDEN)
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")
  
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AppStorePayment) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }
  
  /**
   * The hash is not cached here, unlike the messages with fields. The ByteString hash is used
   * directly, so two instances built from the same bytes hash alike.
   */
  override fun hashCode(): Int {
    return unknownFields.hashCode()
  }
  
  override fun toString(): String {
    return "AppStorePayment{}"
  }
  
  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AppStorePayment> = object : ProtoAdapter<AppStorePayment>(
      FieldEncoding.LENGTH_DELIMITED, 
      AppStorePayment::class, 
      "type.googleapis.com/clientapi.gifts.v1.AppStorePayment", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      override fun encodedSize(value: AppStorePayment): Int {
        // The size is the unknown byte count alone, so 7 stored bytes give 7, which matches what
        // both encode overloads write.
        var size = value.unknownFields.size
        return size
      }
      
      override fun encode(writer: ProtoWriter, value: AppStorePayment) {
        writer.writeBytes(value.unknownFields)
      }
      
      override fun encode(writer: ReverseProtoWriter, value: AppStorePayment) {
        writer.writeBytes(value.unknownFields)
      }
      
      override fun decode(reader: ProtoReader): AppStorePayment {
        // Every field is kept as an unknown field.
        val unknownFields = reader.forEachTag { tag ->
          reader.readUnknownField(tag)
        }
        return AppStorePayment(
          unknownFields = unknownFields
        )
      }

      // Dropping the unknown bytes leaves nothing, so every redacted copy equals an instance built
      // from empty bytes.
      override fun redact(value: AppStorePayment): AppStorePayment = AppStorePayment(
        unknownFields = ByteString.EMPTY
      )
    }
    
    private const val serialVersionUID: Long = 0L
  }
}
