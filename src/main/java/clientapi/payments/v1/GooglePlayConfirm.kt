/*
 * Carries purchase_token and order_id as proto3 strings on tags 1 and 2, serialized and parsed by
 * the companion ADAPTER. Empty strings are treated as defaults: they add nothing to encodedSize,
 * are never written, and decode back to "" when absent. encodedSize must agree byte for byte with
 * what encode emits, because the forward writer uses it to prefix the length when this message is
 * nested. Unrecognised tags collected during decode are kept in unknownFields, take part in equals
 * and hashCode, and are re-emitted after the known fields.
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

public class GooglePlayConfirm(
  public val purchase_token: String = "",
  public val order_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GooglePlayConfirm, Nothing>(ADAPTER, unknownFields) {
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GooglePlayConfirm) return false
    if (unknownFields != other.unknownFields) return false
    if (purchase_token != other.purchase_token) return false
    // unknownFields take part in equality, so two messages with the same token and order id but
    // different unknown bytes are not equal.
    if (order_id != other.order_id) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each field is folded in with multiplier 37 in declaration order, so swapping the
      // purchase_token and order_id values generally changes the hash.
      result = result * 37 + purchase_token.hashCode()
      result = result * 37 + order_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """purchase_token=${sanitize(purchase_token)}"""
    result += """order_id=${sanitize(order_id)}"""
    return result.joinToString(prefix = "GooglePlayConfirm{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GooglePlayConfirm> = object : ProtoAdapter<GooglePlayConfirm>(
      FieldEncoding.LENGTH_DELIMITED, 
      GooglePlayConfirm::class, 
      "type.googleapis.com/clientapi.payments.v1.GooglePlayConfirm", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/payments/v1/payments.proto"
    ) {
      override fun encodedSize(`value`: GooglePlayConfirm): Int {
        var size = value.unknownFields.size
        if (value.purchase_token != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.purchase_token)
        // Example: order_id "x1234" adds a key byte for tag 2, one length byte and five bytes, 7
        // in all; an empty order_id adds 0.
        if (value.order_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.order_id)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: GooglePlayConfirm) {
        if (value.purchase_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.purchase_token)
        if (value.order_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.order_id)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: GooglePlayConfirm) {
        writer.writeBytes(value.unknownFields)
        // Fields go in descending tag order here because ReverseProtoWriter prepends each write,
        // giving the same layout as the forward encode: tag 1, tag 2, then unknown fields.
        if (value.order_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.order_id)
        if (value.purchase_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.purchase_token)
      }

      override fun decode(reader: ProtoReader): GooglePlayConfirm {
        var purchase_token: String = ""
        var order_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> purchase_token = ProtoAdapter.STRING.decode(reader)
            2 -> order_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GooglePlayConfirm(
          purchase_token = purchase_token,
          order_id = order_id,
          unknownFields = unknownFields
        )
      }

      // Redaction keeps both strings as they are and only drops unknownFields.
      override fun redact(`value`: GooglePlayConfirm): GooglePlayConfirm = GooglePlayConfirm(
        purchase_token = value.purchase_token,
        order_id = value.order_id,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
