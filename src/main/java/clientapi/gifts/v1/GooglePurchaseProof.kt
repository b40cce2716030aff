/*
 * Wraps a single purchase token string as a protobuf message, and the companion ADAPTER does all
 * conversion to and from wire bytes. Unlike the other two messages here, both constructor
 * parameters have defaults, so an empty instance can be built with no arguments. Decoding reads
 * tag 1 into the token and keeps every other tag as unknownFields, which encode writes back after
 * the token.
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
 * Original proto type: clientapi.gifts.v1.GooglePurchaseProof
 */
public class GooglePurchaseProof(
  public val purchase_token: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GooglePurchaseProof, Nothing>(ADAPTER, unknownFields) {
  // Builders are not generated for this message.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

  /**
   * Unknown-field bytes take part in equality, so a token decoded alongside unrecognised tags
   * differs from one built directly with the same token.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GooglePurchaseProof) return false
    if (unknownFields != other.unknownFields) return false
    if (purchase_token != other.purchase_token) return false
    return true
  }

  /**
   * The hash is cached in the inherited field, with zero meaning not yet computed, and is built
   * from the unknown bytes and then the token with a multiplier of 37.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + purchase_token.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """purchase_token=${sanitize(purchase_token)}"""
    return result.joinToString(prefix = "GooglePurchaseProof{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GooglePurchaseProof> = object :
        ProtoAdapter<GooglePurchaseProof>(
      FieldEncoding.LENGTH_DELIMITED, 
      GooglePurchaseProof::class, 
      "type.googleapis.com/clientapi.gifts.v1.GooglePurchaseProof", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      // The size counts the unknown bytes, plus tag 1 only when the token is non-empty. A
      // 200-character ASCII token takes one tag byte, two length bytes because 200 exceeds the
      // one-byte varint limit of 127, and 200 content bytes, 203 in all.
      override fun encodedSize(`value`: GooglePurchaseProof): Int {
        var size = value.unknownFields.size
        if (value.purchase_token != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.purchase_token)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: GooglePurchaseProof) {
        if (value.purchase_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.purchase_token)
        writer.writeBytes(value.unknownFields)
      }

      // Unknown bytes go in first because the reverse writer prepends, which leaves the token
      // ahead of them in the final output.
      override fun encode(writer: ReverseProtoWriter, `value`: GooglePurchaseProof) {
        writer.writeBytes(value.unknownFields)
        if (value.purchase_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.purchase_token)
      }

      // A missing tag 1 leaves the token as "", matching the empty value that encode omits; a
      // repeated tag 1 keeps the last value read.
      override fun decode(reader: ProtoReader): GooglePurchaseProof {
        var purchase_token: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> purchase_token = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GooglePurchaseProof(
          purchase_token = purchase_token,
          unknownFields = unknownFields
        )
      }

      // The token is kept verbatim, and only the unknown-field bytes are dropped.
      override fun redact(`value`: GooglePurchaseProof): GooglePurchaseProof = GooglePurchaseProof(
        purchase_token = value.purchase_token,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
