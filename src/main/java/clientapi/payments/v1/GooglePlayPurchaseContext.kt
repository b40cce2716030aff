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

public class GooglePlayPurchaseContext(
  public val product_id: String,
  public val obfuscated_account_id: String,
  public val obfuscated_profile_id: String,
  public val base_plan_id: String,
  unknownFields: ByteString,
) : Message<GooglePlayPurchaseContext, Nothing>(ADAPTER, unknownFields) {
  /**
   * Always throws; a modified copy has to be made through the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GooglePlayPurchaseContext) return false
    if (unknownFields != other.unknownFields) return false
    if (product_id != other.product_id) return false
    if (obfuscated_account_id != other.obfuscated_account_id) return false
    if (obfuscated_profile_id != other.obfuscated_profile_id) return false
    if (base_plan_id != other.base_plan_id) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // The result is cached in super.hashCode, with 0 as the not-yet-computed marker, so the cache
    // is filled on the first call and reused afterwards.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + product_id.hashCode()
      result = result * 37 + obfuscated_account_id.hashCode()
      result = result * 37 + obfuscated_profile_id.hashCode()
      result = result * 37 + base_plan_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """product_id=${sanitize(product_id)}"""
    result += """obfuscated_account_id=${sanitize(obfuscated_account_id)}"""
    result += """obfuscated_profile_id=${sanitize(obfuscated_profile_id)}"""
    result += """base_plan_id=${sanitize(base_plan_id)}"""
    return result.joinToString(prefix = "GooglePlayPurchaseContext{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GooglePlayPurchaseContext> = object : ProtoAdapter<GooglePlayPurchaseContext>(
      FieldEncoding.LENGTH_DELIMITED, 
      GooglePlayPurchaseContext::class, 
      "type.googleapis.com/clientapi.payments.v1.GooglePlayPurchaseContext", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/payments/v1/payments.proto"
    ) {
      override fun encodedSize(`value`: GooglePlayPurchaseContext): Int {
        var size = value.unknownFields.size
        if (value.product_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.product_id)
        if (value.obfuscated_account_id != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(2, value.obfuscated_account_id)
        if (value.obfuscated_profile_id != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(3, value.obfuscated_profile_id)
        if (value.base_plan_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.base_plan_id)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: GooglePlayPurchaseContext) {
        if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.product_id)
        if (value.obfuscated_account_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.obfuscated_account_id)
        if (value.obfuscated_profile_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.obfuscated_profile_id)
        if (value.base_plan_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.base_plan_id)
        writer.writeBytes(value.unknownFields)
      }

      // Writes in reverse, unknown fields first and then tags 4 down to 1, because
      // ReverseProtoWriter prepends each write; the resulting bytes match the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: GooglePlayPurchaseContext) {
        writer.writeBytes(value.unknownFields)
        if (value.base_plan_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.base_plan_id)
        if (value.obfuscated_profile_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3,
            value.obfuscated_profile_id)
        if (value.obfuscated_account_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.obfuscated_account_id)
        if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.product_id)
      }

      override fun decode(reader: ProtoReader): GooglePlayPurchaseContext {
        var product_id: String = ""
        var obfuscated_account_id: String = ""
        var obfuscated_profile_id: String = ""
        var base_plan_id: String = ""
        // forEachTag reads to the end of this message's bytes and hands each tag to the block.
        // Fields may arrive in any order, and a repeated tag overwrites the earlier value. Tags
        // other than 1 to 4 are buffered and returned as the unknownFields ByteString.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> product_id = ProtoAdapter.STRING.decode(reader)
            2 -> obfuscated_account_id = ProtoAdapter.STRING.decode(reader)
            3 -> obfuscated_profile_id = ProtoAdapter.STRING.decode(reader)
            4 -> base_plan_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GooglePlayPurchaseContext(
          product_id = product_id,
          obfuscated_account_id = obfuscated_account_id,
          obfuscated_profile_id = obfuscated_profile_id,
          base_plan_id = base_plan_id,
          unknownFields = unknownFields
        )
      }

      // Returns a copy with all four strings unchanged and unknownFields emptied.
      override fun redact(`value`: GooglePlayPurchaseContext): GooglePlayPurchaseContext = GooglePlayPurchaseContext(
        product_id = value.product_id,
        obfuscated_account_id = value.obfuscated_account_id,
        obfuscated_profile_id = value.obfuscated_profile_id,
        base_plan_id = value.base_plan_id,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
