/*
 * Holds an App Store transaction id as an immutable proto3 message, together with the Wire adapter
 * that sizes, writes, reads and redacts it. Encoding writes field 1 only when the id is non-empty,
 * then appends any unknown fields kept from an earlier decode. Decoding starts from an empty id
 * and keeps every unrecognised tag, so a decode followed by an encode preserves fields this class
 * does not model.
 */
package clientapi.payments.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

/**
 * Both arguments are required. An empty transaction_id is the proto3 default and is left out of
 * the encoded bytes.
 */
public class PremiumAppStoreProof(
  public val transaction_id: String,
  unknownFields: ByteString,
) : Message<PremiumAppStoreProof, Nothing>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are not supported on messages with only immutable fields.")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PremiumAppStoreProof) return false
    // Unknown bytes take part in equality, so two proofs with the same id but different retained
    // unknown fields are unequal.
    if (unknownFields != other.unknownFields) return false
    if (transaction_id != other.transaction_id) return false
    return true
  }

  public override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, where zero means not yet computed. A
    // hash that works out to exactly zero is therefore recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + transaction_id.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """transaction_id=${sanitize(transaction_id)}"""
    return result.joinToString(prefix = "PremiumAppStoreProof{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PremiumAppStoreProof> = object :
        ProtoAdapter<PremiumAppStoreProof>(
      FieldEncoding.LENGTH_DELIMITED, 
      PremiumAppStoreProof::class, 
      "type.googleapis.com/clientapi.payments.v1.PremiumAppStoreProof", 
      PROTO_3, 
      null, 
      "clientapi/payments/v1/payments.proto"
    ) {
      public override fun encodedSize(`value`: PremiumAppStoreProof): Int {
        var size = value.unknownFields.size
        // This must use the same non-empty test as both encode methods, because the size frames
        // the message when it is nested. For example, the id "abc" costs 1 tag byte, 1 length byte
        // and 3 data bytes, 5 in all.
        if (value.transaction_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.transaction_id)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: PremiumAppStoreProof) {
        if (value.transaction_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.transaction_id)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: PremiumAppStoreProof) {
        // The reverse writer fills its buffer back to front, so writing unknown fields first
        // places them after field 1 in the output. This matches the byte order of the forward
        // encode.
        writer.writeBytes(value.unknownFields)
        if (value.transaction_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.transaction_id)
      }

      public override fun decode(reader: ProtoReader): PremiumAppStoreProof {
        var transaction_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> transaction_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PremiumAppStoreProof(
          transaction_id = transaction_id,
          unknownFields = unknownFields
        )
      }

      // No field is marked for redaction, so only unknown fields are dropped and the id is kept
      // unchanged.
      public override fun redact(`value`: PremiumAppStoreProof): PremiumAppStoreProof = PremiumAppStoreProof(
        transaction_id = value.transaction_id,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
