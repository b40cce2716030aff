/*
 * Holds a single proto3 string, purchase_id, and converts it to and from protobuf wire bytes
 * through the ADAPTER in its companion. Instances come from the constructor or from
 * ADAPTER.decode. encodedSize, both encode methods and decode all treat an empty purchase_id as
 * the default, so "" and an absent field read back the same. Tags the reader does not recognise
 * are kept in unknownFields and written back out unchanged.
 */
package clientapi.payments.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

public class GetPremiumPurchaseStatusRequest(
  public val purchase_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetPremiumPurchaseStatusRequest, Nothing>(ADAPTER, unknownFields) {
  /**
   * Instances are immutable and have no builder; calling this always throws, so any changed copy
   * must be built through the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetPremiumPurchaseStatusRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (purchase_id != other.purchase_id) return false
    return true
  }

  override fun hashCode(): Int {
    // super.hashCode caches the result, with 0 meaning not yet computed; a combination that
    // happens to hash to 0 is recomputed on each call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + purchase_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """purchase_id=${sanitize(purchase_id)}"""
    return result.joinToString(prefix = "GetPremiumPurchaseStatusRequest{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GetPremiumPurchaseStatusRequest> = object :
        ProtoAdapter<GetPremiumPurchaseStatusRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetPremiumPurchaseStatusRequest::class, 
      "type.googleapis.com/clientapi.payments.v1.GetPremiumPurchaseStatusRequest", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/payments/v1/payments.proto"
    ) {
      override fun encodedSize(`value`: GetPremiumPurchaseStatusRequest): Int {
        var size = value.unknownFields.size
        // Example: purchase_id "abc" adds one key byte for tag 1, one length byte and three UTF-8
        // bytes, 5 in all; an empty purchase_id adds nothing.
        if (value.purchase_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.purchase_id)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: GetPremiumPurchaseStatusRequest) {
        if (value.purchase_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.purchase_id)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so unknown fields written first land
      // after tag 1 in the output, matching the byte layout of the forward encoder.
      override fun encode(writer: ReverseProtoWriter, `value`: GetPremiumPurchaseStatusRequest) {
        writer.writeBytes(value.unknownFields)
        if (value.purchase_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.purchase_id)
      }

      override fun decode(reader: ProtoReader): GetPremiumPurchaseStatusRequest {
        var purchase_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 arrives more than once, the last value overwrites the earlier ones.
            1 -> purchase_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetPremiumPurchaseStatusRequest(
          purchase_id = purchase_id,
          unknownFields = unknownFields
        )
      }

      override fun redact(`value`: GetPremiumPurchaseStatusRequest): GetPremiumPurchaseStatusRequest =
          GetPremiumPurchaseStatusRequest(
        purchase_id = value.purchase_id,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
