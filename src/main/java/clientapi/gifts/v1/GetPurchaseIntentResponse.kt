/*
 * Carries the result of looking up a purchase intent, which has the same three optional parts as
 * the create reply: an intent, its purchase context and an error, each optional. The companion
 * ADAPTER writes and reads these under tags 1 to 3 and delegates each part to the nested type's
 * adapter. Tags it does not know are kept as raw bytes, so they are written back unchanged and
 * take part in equality.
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
 * All three message fields are nullable, and decode passes null for any tag it never met; the
 * constructor performs no check that any field is set.
 */
public class GetPurchaseIntentResponse(
  public val intent: PurchaseIntent?,
  public val purchase_context: PurchaseContext?,
  public val error: PurchaseError?,
  unknownFields: ByteString,
) : Message<GetPurchaseIntentResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * No builder exists for this message; construct instances directly.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetPurchaseIntentResponse) return false
    // Differing unknown bytes make two responses unequal even when every known field matches.
    if (unknownFields != other.unknownFields) return false
    return intent == other.intent &&
        purchase_context == other.purchase_context &&
        error == other.error
  }

  /**
   * Lazily computes and stores the result in the inherited hashCode field, folding the unknown
   * bytes and then each field with multiplier 37, where a null field contributes 0.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (intent?.hashCode() ?: 0)
      result = result * 37 + (purchase_context?.hashCode() ?: 0)
      result = result * 37 + (error?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (intent != null) result += """intent=$intent"""
    if (purchase_context != null) result += """purchase_context=$purchase_context"""
    if (error != null) result += """error=$error"""
    return result.joinToString(prefix = "GetPurchaseIntentResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<GetPurchaseIntentResponse> = object :
        ProtoAdapter<GetPurchaseIntentResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetPurchaseIntentResponse::class, 
      "type.googleapis.com/clientapi.gifts.v1.GetPurchaseIntentResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      // Gives the byte count that encode will write, and it is used when this message is nested
      // and needs a length prefix; unknownFields.size counts the kept bytes verbatim.
      override fun encodedSize(value: GetPurchaseIntentResponse): Int {
        var size = value.unknownFields.size
        if (value.intent != null) size += PurchaseIntent.ADAPTER.encodedSizeWithTag(1, value.intent)
        if (value.purchase_context != null) size += PurchaseContext.ADAPTER.encodedSizeWithTag(2,
            value.purchase_context)
        if (value.error != null) size += PurchaseError.ADAPTER.encodedSizeWithTag(3, value.error)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetPurchaseIntentResponse) {
        if (value.intent != null) PurchaseIntent.ADAPTER.encodeWithTag(writer, 1, value.intent)
        if (value.purchase_context != null) PurchaseContext.ADAPTER.encodeWithTag(writer, 2,
            value.purchase_context)
        if (value.error != null) PurchaseError.ADAPTER.encodeWithTag(writer, 3, value.error)
        writer.writeBytes(value.unknownFields)
      }

      // The writer works back to front, so writing unknown bytes first and tag 1 last leaves tag 1
      // at the front of the output, just as the forward encoder does.
      override fun encode(writer: ReverseProtoWriter, value: GetPurchaseIntentResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.error != null) PurchaseError.ADAPTER.encodeWithTag(writer, 3, value.error)
        if (value.purchase_context != null) PurchaseContext.ADAPTER.encodeWithTag(writer, 2,
            value.purchase_context)
        if (value.intent != null) PurchaseIntent.ADAPTER.encodeWithTag(writer, 1, value.intent)
      }

      override fun decode(reader: ProtoReader): GetPurchaseIntentResponse {
        var intent: PurchaseIntent? = null
        var purchase_context: PurchaseContext? = null
        var error: PurchaseError? = null
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // A value of -1 from nextTag signals the end of this message's bytes.
          if (tag == -1) break
          when (tag) {
            1 -> intent = PurchaseIntent.ADAPTER.decode(reader)
            2 -> purchase_context = PurchaseContext.ADAPTER.decode(reader)
            // Any other tag is skipped but saved by readUnknownField, so newer fields survive a
            // decode and re-encode.
            3 -> error = PurchaseError.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Closes the message opened by beginMessage using its token and returns the bytes saved
        // for unmatched tags.
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return GetPurchaseIntentResponse(
          intent = intent,
          purchase_context = purchase_context,
          error = error,
          unknownFields = unknownFields
        )
      }

      // Builds a copy with each non-null part redacted by its own adapter and with no unknown
      // bytes.
      override fun redact(value: GetPurchaseIntentResponse): GetPurchaseIntentResponse =
          GetPurchaseIntentResponse(
        intent = value.intent?.let(PurchaseIntent.ADAPTER::redact),
        purchase_context = value.purchase_context?.let(PurchaseContext.ADAPTER::redact),
        error = value.error?.let(PurchaseError.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
