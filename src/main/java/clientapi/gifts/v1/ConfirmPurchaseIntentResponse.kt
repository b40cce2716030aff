/*
 * Wire protobuf message for the reply to a purchase-intent confirmation. It carries an optional
 * PurchaseIntent, an optional otp_attempts_left count, an optional PurchaseError, and the raw
 * bytes of any fields it did not recognise. The companion ADAPTER converts between this class and
 * proto3 wire bytes. The forward encoder writes fields 1 to 3 and then the unknown bytes. The
 * reverse encoder writes them in the opposite order. Decoding gathers fields by tag and keeps any
 * other tags as unknown bytes. Instances are immutable, and hashCode caches its value in the
 * inherited hashCode field.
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

public class ConfirmPurchaseIntentResponse(
    intent: PurchaseIntent?,
    otp_attempts_left: Int?,
    error: PurchaseError?,
    unknownFields: ByteString
) : Message<ConfirmPurchaseIntentResponse, Nothing>(ADAPTER, unknownFields) {
  public val intent: PurchaseIntent? = intent

  public val otp_attempts_left: Int? = otp_attempts_left

  public val error: PurchaseError? = error

  // This message has no builder.
  @Deprecated(
    message = "Builders are not available for this message",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * This message has no builder, so calling newBuilder always throws AssertionError; construct
   * instances directly instead.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available for this message")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ConfirmPurchaseIntentResponse) return false
    // Because unknownFields are compared, two messages with equal known fields but different
    // unrecognised bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (intent != other.intent) return false
    if (otp_attempts_left != other.otp_attempts_left) return false
    if (error != other.error) return false
    return true
  }

  public override fun hashCode(): Int {
    // A cached value of 0 means the hash has not been computed yet. A message whose hash really is
    // 0 is therefore recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Calling hashCode on a null field yields 0 in Kotlin, so absent fields still feed a fixed
      // value into the 37-multiplier chain.
      result = result * 37 + intent.hashCode()
      result = result * 37 + otp_attempts_left.hashCode()
      result = result * 37 + error.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Null fields are left out of the output, so a message with no fields set prints
    // "ConfirmPurchaseIntentResponse{}".
    if (intent != null) result += """intent=$intent"""
    if (otp_attempts_left != null) result += """otp_attempts_left=$otp_attempts_left"""
    if (error != null) result += """error=$error"""
    return result.joinToString(prefix = "ConfirmPurchaseIntentResponse{", separator = ", ", postfix =
        "}")
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<ConfirmPurchaseIntentResponse> = object :
        ProtoAdapter<ConfirmPurchaseIntentResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      ConfirmPurchaseIntentResponse::class, 
      "type.googleapis.com/clientapi.gifts.v1.ConfirmPurchaseIntentResponse", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/gifts/v1/gifts.proto"
    ) {
      public override fun encodedSize(value: ConfirmPurchaseIntentResponse): Int {
        var size = value.unknownFields.size
        size += PurchaseIntent.ADAPTER.encodedSizeWithTag(1, value.intent)
        // A null value contributes no bytes here, which matches encode writing nothing for it. The
        // size must agree exactly with what encode emits.
        size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.otp_attempts_left)
        size += PurchaseError.ADAPTER.encodedSizeWithTag(3, value.error)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: ConfirmPurchaseIntentResponse): Unit {
        PurchaseIntent.ADAPTER.encodeWithTag(writer, 1, value.intent)
        ProtoAdapter.INT32.encodeWithTag(writer, 2, value.otp_attempts_left)
        PurchaseError.ADAPTER.encodeWithTag(writer, 3, value.error)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, value: ConfirmPurchaseIntentResponse):
          Unit {
        // ReverseProtoWriter builds output from the back. Writing the unknown bytes first and
        // field 3 before field 1 yields ascending tag order with unknown bytes last.
        writer.writeBytes(value.unknownFields)
        PurchaseError.ADAPTER.encodeWithTag(writer, 3, value.error)
        ProtoAdapter.INT32.encodeWithTag(writer, 2, value.otp_attempts_left)
        PurchaseIntent.ADAPTER.encodeWithTag(writer, 1, value.intent)
      }

      public override fun decode(reader: ProtoReader): ConfirmPurchaseIntentResponse {
        var intent: PurchaseIntent? = null
        var otp_attempts_left: Int? = null
        var error: PurchaseError? = null
        // forEachTag calls the lambda once per tag and returns the bytes captured by
        // readUnknownField for tags other than 1, 2 and 3.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If a tag appears more than once, the later value replaces the earlier one because
            // each branch simply assigns.
            1 -> intent = PurchaseIntent.ADAPTER.decode(reader)
            2 -> otp_attempts_left = ProtoAdapter.INT32.decode(reader)
            3 -> error = PurchaseError.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ConfirmPurchaseIntentResponse(
          intent = intent,
          otp_attempts_left = otp_attempts_left,
          error = error,
          unknownFields = unknownFields
        )
      }

      // Redaction passes the nested messages through their own adapters' redact. It keeps
      // otp_attempts_left unchanged and discards all unknown bytes.
      public override fun redact(value: ConfirmPurchaseIntentResponse): ConfirmPurchaseIntentResponse = ConfirmPurchaseIntentResponse(
        intent = value.intent?.let(PurchaseIntent.ADAPTER::redact),
        otp_attempts_left = value.otp_attempts_left,
        error = value.error?.let(PurchaseError.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
