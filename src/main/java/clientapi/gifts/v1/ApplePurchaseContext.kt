/*
 * Holds two proto3 string fields, a product id and an app account token, plus any unknown tags,
 * and gives Wire the adapter that moves them to and from bytes. Encoding skips empty strings, and
 * decoding starts both fields at the empty string so they are restored. encodedSize must add
 * exactly the bytes the encode overloads write. Equality, the cached hash and toString cover both
 * strings, while redact keeps them and discards only the unknown bytes.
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

class ApplePurchaseContext(
  val product_id: String,
  val app_account_token: String,
  unknownFields: ByteString,
) : Message<ApplePurchaseContext, Nothing>(ADAPTER, unknownFields) {
  // This message has no builder.
  @Deprecated(message = "Builders are not supported", level = DeprecationLevel.HIDDEN)
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")
  
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ApplePurchaseContext) return false
    if (unknownFields != other.unknownFields) return false
    if (product_id != other.product_id) return false
    if (app_account_token != other.app_account_token) return false
    return true
  }
  
  override fun hashCode(): Int {
    // hashCode is a cached field on Message where 0 means not yet computed, so a result that
    // happens to be 0 is recomputed on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Multiplying by 37 before adding each field means swapped values usually hash differently,
      // for example product_id "a" with token "b" against the reverse.
      result = result * 37 + product_id.hashCode()
      result = result * 37 + app_account_token.hashCode()
      hashCode = result
    }
    return result
  }
  
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """product_id=${sanitize(product_id)}"""
    result += """app_account_token=${sanitize(app_account_token)}"""
    return result.joinToString(prefix = "ApplePurchaseContext{", separator = ", ", postfix = "}")
  }
  
  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ApplePurchaseContext> = object : ProtoAdapter<ApplePurchaseContext>(
      FieldEncoding.LENGTH_DELIMITED, 
      ApplePurchaseContext::class, 
      "type.googleapis.com/clientapi.gifts.v1.ApplePurchaseContext", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      override fun encodedSize(value: ApplePurchaseContext): Int {
        var size = value.unknownFields.size
        // A string field costs one key byte, a length varint and its UTF-8 bytes. A product_id of
        // "abc" adds 1 + 1 + 3 = 5, and an empty string adds 0.
        if (value.product_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.product_id)
        if (value.app_account_token != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.app_account_token)
        return size
      }
      
      override fun encode(writer: ProtoWriter, value: ApplePurchaseContext) {
        if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.product_id)
        if (value.app_account_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.app_account_token)
        writer.writeBytes(value.unknownFields)
      }
      
      override fun encode(writer: ReverseProtoWriter, value: ApplePurchaseContext) {
        // The reverse writer builds output from the end, so unknown bytes go first and tag 2 goes
        // before tag 1. The result reads tag 1, tag 2, then the unknown bytes, the same as the
        // forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.app_account_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.app_account_token)
        if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.product_id)
      }
      
      override fun decode(reader: ProtoReader): ApplePurchaseContext {
        var product_id: String = ""
        var app_account_token: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If a tag repeats, the later value overwrites the earlier one.
            1 -> product_id = ProtoAdapter.STRING.decode(reader)
            2 -> app_account_token = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ApplePurchaseContext(
          product_id = product_id,
          app_account_token = app_account_token,
          unknownFields = unknownFields
        )
      }

      // Both strings are copied unchanged, and only the unknown bytes are dropped.
      override fun redact(value: ApplePurchaseContext): ApplePurchaseContext = ApplePurchaseContext(
        product_id = value.product_id,
        app_account_token = value.app_account_token,
        unknownFields = ByteString.EMPTY
      )
    }
    
    private const val serialVersionUID: Long = 0L
  }
}
