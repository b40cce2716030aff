/*
 * Wraps one proto3 string, a transaction id, with any unknown tags, and supplies the Wire adapter
 * that sizes, writes, reads and redacts it. An empty id is never written and reads back as the
 * empty string, so an instance with id "" and no unknown bytes encodes to zero bytes. The
 * purchase-confirmation request delegates to this ADAPTER to size, write and read it under tag 1.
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

class ApplePurchaseProof(
  val transaction_id: String,
  unknownFields: ByteString,
) : Message<ApplePurchaseProof, Nothing>(ADAPTER, unknownFields) {
  // This message has no builder.
  @Deprecated(message = "Builders are not supported", level = DeprecationLevel.HIDDEN)
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")
  
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ApplePurchaseProof) return false
    if (unknownFields != other.unknownFields) return false
    if (transaction_id != other.transaction_id) return false
    return true
  }
  
  /**
   * The hash is cached in the inherited hashCode field after the first call. Because the id and
   * the unknown bytes never change after construction, the cached value stays valid.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + transaction_id.hashCode()
      hashCode = result
    }
    return result
  }
  
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """transaction_id=${sanitize(transaction_id)}"""
    return result.joinToString(prefix = "ApplePurchaseProof{", separator = ", ", postfix = "}")
  }
  
  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ApplePurchaseProof> = object : ProtoAdapter<ApplePurchaseProof>(
      FieldEncoding.LENGTH_DELIMITED, 
      ApplePurchaseProof::class, 
      "type.googleapis.com/clientapi.gifts.v1.ApplePurchaseProof", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      override fun encodedSize(value: ApplePurchaseProof): Int {
        var size = value.unknownFields.size
        // An id of "tx-42" costs 1 key byte, 1 length byte and 5 data bytes, 7 in all. This must
        // agree with what encode writes, or the length prefix an enclosing message writes for it
        // would be wrong.
        if (value.transaction_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.transaction_id)
        return size
      }
      
      override fun encode(writer: ProtoWriter, value: ApplePurchaseProof) {
        if (value.transaction_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.transaction_id)
        writer.writeBytes(value.unknownFields)
      }
      
      override fun encode(writer: ReverseProtoWriter, value: ApplePurchaseProof) {
        // The order is reversed because the reverse writer prepends, so the final bytes still read
        // tag 1 and then the unknown fields.
        writer.writeBytes(value.unknownFields)
        if (value.transaction_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.transaction_id)
      }
      
      override fun decode(reader: ProtoReader): ApplePurchaseProof {
        var transaction_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> transaction_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ApplePurchaseProof(
          transaction_id = transaction_id,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped, and transaction_id is carried over unchanged.
      override fun redact(value: ApplePurchaseProof): ApplePurchaseProof = ApplePurchaseProof(
        transaction_id = value.transaction_id,
        unknownFields = ByteString.EMPTY
      )
    }
    
    private const val serialVersionUID: Long = 0L
  }
}
