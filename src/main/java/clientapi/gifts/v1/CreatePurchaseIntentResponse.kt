/*
 * Holds the reply to a purchase-intent creation request as three optional nested messages plus the
 * raw bytes of any tags it does not recognise, and moves it to and from protobuf wire form through
 * the companion ADAPTER. Size counting, both encoders, the decoder and redaction all hand each
 * present field to that nested type's own ADAPTER under tags 1, 2 and 3. Equality and hashing
 * cover the three fields and the unknown bytes together.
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
 * A null field means the tag is absent on the wire; unknownFields has no default, so every caller,
 * decode included, must supply it, for instance ByteString.EMPTY for a fresh response.
 */
public class CreatePurchaseIntentResponse(
  public val intent: PurchaseIntent?,
  public val purchase_context: PurchaseContext?,
  public val error: PurchaseError?,
  unknownFields: ByteString,
) : Message<CreatePurchaseIntentResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * The builder type is Nothing, so any call throws and new values can only come from the
   * constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CreatePurchaseIntentResponse) return false
    if (unknownFields != other.unknownFields) return false
    return intent == other.intent &&
        purchase_context == other.purchase_context &&
        error == other.error
  }

  override fun hashCode(): Int {
    // hashCode is the cache field inherited from Message, where 0 means not yet computed, so a
    // hash that works out to 0 is recomputed on every call.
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

  /**
   * Null fields are skipped, so a response with only error set prints as
   * CreatePurchaseIntentResponse{error=...}; unknown bytes are never shown.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    if (intent != null) result += """intent=$intent"""
    if (purchase_context != null) result += """purchase_context=$purchase_context"""
    if (error != null) result += """error=$error"""
    return result.joinToString(prefix = "CreatePurchaseIntentResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<CreatePurchaseIntentResponse> = object :
        ProtoAdapter<CreatePurchaseIntentResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      CreatePurchaseIntentResponse::class, 
      "type.googleapis.com/clientapi.gifts.v1.CreatePurchaseIntentResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      // Must match what encode writes exactly; each present field adds its tag key, length prefix
      // and body, so a 5-byte PurchaseContext under tag 2 adds 1 + 1 + 5 = 7.
      override fun encodedSize(value: CreatePurchaseIntentResponse): Int {
        var size = value.unknownFields.size
        if (value.intent != null) size += PurchaseIntent.ADAPTER.encodedSizeWithTag(1, value.intent)
        if (value.purchase_context != null) size += PurchaseContext.ADAPTER.encodedSizeWithTag(2,
            value.purchase_context)
        if (value.error != null) size += PurchaseError.ADAPTER.encodedSizeWithTag(3, value.error)
        return size
      }

      override fun encode(writer: ProtoWriter, value: CreatePurchaseIntentResponse) {
        if (value.intent != null) PurchaseIntent.ADAPTER.encodeWithTag(writer, 1, value.intent)
        if (value.purchase_context != null) PurchaseContext.ADAPTER.encodeWithTag(writer, 2,
            value.purchase_context)
        if (value.error != null) PurchaseError.ADAPTER.encodeWithTag(writer, 3, value.error)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end backwards, so the steps run in reverse to
      // produce the same bytes as the forward encoder: tags 1, 2, 3, then the unknown bytes.
      override fun encode(writer: ReverseProtoWriter, value: CreatePurchaseIntentResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.error != null) PurchaseError.ADAPTER.encodeWithTag(writer, 3, value.error)
        if (value.purchase_context != null) PurchaseContext.ADAPTER.encodeWithTag(writer, 2,
            value.purchase_context)
        if (value.intent != null) PurchaseIntent.ADAPTER.encodeWithTag(writer, 1, value.intent)
      }

      override fun decode(reader: ProtoReader): CreatePurchaseIntentResponse {
        var intent: PurchaseIntent? = null
        var purchase_context: PurchaseContext? = null
        var error: PurchaseError? = null
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // A repeated tag overwrites the earlier value rather than merging with it.
            1 -> intent = PurchaseIntent.ADAPTER.decode(reader)
            2 -> purchase_context = PurchaseContext.ADAPTER.decode(reader)
            3 -> error = PurchaseError.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return CreatePurchaseIntentResponse(
          intent = intent,
          purchase_context = purchase_context,
          error = error,
          unknownFields = unknownFields
        )
      }

      // Each present nested message is redacted by its own adapter, and the unknown bytes are
      // replaced with empty ones, since their contents cannot be inspected.
      override fun redact(value: CreatePurchaseIntentResponse): CreatePurchaseIntentResponse =
          CreatePurchaseIntentResponse(
        intent = value.intent?.let(PurchaseIntent.ADAPTER::redact),
        purchase_context = value.purchase_context?.let(PurchaseContext.ADAPTER::redact),
        error = value.error?.let(PurchaseError.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
