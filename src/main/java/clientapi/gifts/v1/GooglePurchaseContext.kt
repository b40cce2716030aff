/*
 * Holds three string fields describing a purchase context and converts them to and from protobuf
 * wire bytes through the ADAPTER in the companion object. The Message base class receives ADAPTER
 * and the unknown-field bytes, so encoding, decoding and redaction of any instance all run through
 * that adapter. Decoding fills tags 1 to 3 and keeps every other tag as unknownFields, which
 * encode writes back out, so fields this class does not know survive a round trip. Instances are
 * immutable and no builder is available, so callers must pass all four constructor arguments.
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
 * Original proto type: clientapi.gifts.v1.GooglePurchaseContext
 */
public class GooglePurchaseContext(
  public val product_id: String,
  public val obfuscated_account_id: String,
  public val obfuscated_profile_id: String,
  unknownFields: ByteString,
) : Message<GooglePurchaseContext, Nothing>(ADAPTER, unknownFields) {
  // Builders are not generated for this message.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

  /**
   * Equality covers the unknown-field bytes as well as the three strings, so two instances with
   * identical strings but different unrecognised tags are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GooglePurchaseContext) return false
    if (unknownFields != other.unknownFields) return false
    if (product_id != other.product_id) return false
    if (obfuscated_account_id != other.obfuscated_account_id) return false
    if (obfuscated_profile_id != other.obfuscated_profile_id) return false
    return true
  }

  /**
   * The result is cached in the inherited hashCode field, where zero means not yet computed, so a
   * message whose hash really is zero is recomputed on every call. Fields are folded in
   * declaration order, multiplying the running value by 37 before adding each one.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + product_id.hashCode()
      result = result * 37 + obfuscated_account_id.hashCode()
      result = result * 37 + obfuscated_profile_id.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """product_id=${sanitize(product_id)}"""
    result += """obfuscated_account_id=${sanitize(obfuscated_account_id)}"""
    result += """obfuscated_profile_id=${sanitize(obfuscated_profile_id)}"""
    return result.joinToString(prefix = "GooglePurchaseContext{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GooglePurchaseContext> = object :
        ProtoAdapter<GooglePurchaseContext>(
      FieldEncoding.LENGTH_DELIMITED, 
      GooglePurchaseContext::class, 
      "type.googleapis.com/clientapi.gifts.v1.GooglePurchaseContext", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      // This must agree exactly with encode below, including the skip of empty strings, because
      // the writer relies on this size for the length prefix. For example, a product_id of "abc"
      // adds one tag byte, one length byte and three content bytes, five in total, while an empty
      // product_id adds nothing.
      override fun encodedSize(`value`: GooglePurchaseContext): Int {
        var size = value.unknownFields.size
        if (value.product_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.product_id)
        if (value.obfuscated_account_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.obfuscated_account_id)
        if (value.obfuscated_profile_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3,
            value.obfuscated_profile_id)
        return size
      }

      // Empty strings are the proto3 default and are left off the wire; decode restores them as
      // "", so an empty field round-trips unchanged.
      override fun encode(writer: ProtoWriter, `value`: GooglePurchaseContext) {
        if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.product_id)
        if (value.obfuscated_account_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.obfuscated_account_id)
        if (value.obfuscated_profile_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.obfuscated_profile_id)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so fields go in the opposite order,
      // unknown bytes first and tag 1 last, which gives the same final byte order as the forward
      // encode.
      override fun encode(writer: ReverseProtoWriter, `value`: GooglePurchaseContext) {
        writer.writeBytes(value.unknownFields)
        if (value.obfuscated_profile_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.obfuscated_profile_id)
        if (value.obfuscated_account_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.obfuscated_account_id)
        if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.product_id)
      }

      // Each local starts at the proto3 default, so an absent tag yields an empty string, and a
      // repeated tag overwrites the earlier value, so the last occurrence wins. forEachTag returns
      // the bytes of every tag routed to readUnknownField.
      override fun decode(reader: ProtoReader): GooglePurchaseContext {
        var product_id: String = ""
        var obfuscated_account_id: String = ""
        var obfuscated_profile_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> product_id = ProtoAdapter.STRING.decode(reader)
            2 -> obfuscated_account_id = ProtoAdapter.STRING.decode(reader)
            3 -> obfuscated_profile_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GooglePurchaseContext(
          product_id = product_id,
          obfuscated_account_id = obfuscated_account_id,
          obfuscated_profile_id = obfuscated_profile_id,
          unknownFields = unknownFields
        )
      }

      // Redaction keeps all three strings as they are and only drops the unknown-field bytes.
      override fun redact(`value`: GooglePurchaseContext): GooglePurchaseContext =
          GooglePurchaseContext(
        product_id = value.product_id,
        obfuscated_account_id = value.obfuscated_account_id,
        obfuscated_profile_id = value.obfuscated_profile_id,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
