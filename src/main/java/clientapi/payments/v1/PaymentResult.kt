/*
 * Holds the outcome of a payment attempt (status code, identifiers, amount, OTP expiry and attempt
 * counters, a detail message, a retry delay, an optional store purchase context and product
 * identifiers) and converts it to and from protobuf wire format through the companion ADAPTER.
 * Construction checks that at most one of the two store contexts is set. The decoder also goes
 * through the constructor, so that check applies to parsed bytes as well. Fields the adapter does
 * not recognise are carried in unknownFields. They are written back on encode, count toward
 * equality and hashing, and are removed by redact.
 */
package clientapi.payments.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.countNonNull
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * @property result
 * Result is the outcome of the payment initiation.
 *
 * @property transaction_id
 * TransactionID is the payment transaction identifier.
 *
 * @property order_id
 * OrderID identifies the order the payment belongs to.
 *
 * @property amount
 * Amount is the billed amount.
 *
 * @property expires_at_unix
 * Unix seconds when the current OTP attempt expires.
 *
 * @property otp_max_attempts
 * Max OTP attempts budget for the transaction.
 *
 * @property otp_attempts_left
 * OTP attempts left.
 *
 * @property detail
 * Short user-facing detail for non-success outcomes.
 *
 * @property otp_resends_left
 * OtpResendsLeft counts the remaining OTP resends.
 *
 * @property retry_after_seconds
 * RetryAfterSeconds mirrors the Retry-After value on rate-limit rejections.
 *
 * @property app_store
 * App Store purchase context; at most one of app_store, google_play is set.
 *
 * @property google_play
 * Google Play purchase context; at most one of app_store, google_play is set.
 *
 * @property product_type
 * ProductType is the kind of product the payment unlocks.
 *
 * @property product_id
 * ProductID is the catalog identifier that the entitlement unlocks.
 */
class PaymentResult(
  val result: PaymentResultCode,
  val transaction_id: String,
  val order_id: String,
  val amount: Money? = null,
  val expires_at_unix: Long = 0L,
  val otp_max_attempts: Int = 0,
  val otp_attempts_left: Int? = null,
  val detail: String,
  val otp_resends_left: Int? = null,
  val retry_after_seconds: Long = 0L,
  app_store: AppStorePurchaseContext? = null,
  google_play: GooglePlayPurchaseContext? = null,
  val product_type: String,
  val product_id: String,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<PaymentResult, Nothing>(ADAPTER, unknownFields) {
  /**
   * Declared in the body rather than as a constructor val; together with google_play it is checked
   * by the at-most-one rule in init, and a null here means this branch is absent.
   */
  val app_store: AppStorePurchaseContext? = app_store

  val google_play: GooglePlayPurchaseContext? = google_play

  /**
   * countNonNull returns how many of its arguments are non-null. Both contexts set gives 2, so
   * require throws IllegalArgumentException; one or none passes. The same happens when decoded
   * bytes carry both field 12 and field 13.
   */
  init {
    require(countNonNull(app_store, google_play) <= 1) {
      "At most one of app_store, google_play may be non-null"
    }
  }

  /**
   * Hidden from Kotlin and throws AssertionError if called through Java or reflection; to change a
   * field, construct a new PaymentResult with all values supplied.
   */
  @Deprecated(message = "Shouldn't be used in Kotlin", level = DeprecationLevel.HIDDEN)
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not available")

  /**
   * Compares unknownFields before the declared fields, so two results with identical known values
   * but different retained unknown bytes are unequal; nullable fields compare as equal only when
   * both are null or both equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PaymentResult) return false
    if (unknownFields != other.unknownFields) return false
    if (result != other.result) return false
    if (transaction_id != other.transaction_id) return false
    if (order_id != other.order_id) return false
    if (amount != other.amount) return false
    if (expires_at_unix != other.expires_at_unix) return false
    if (otp_max_attempts != other.otp_max_attempts) return false
    if (otp_attempts_left != other.otp_attempts_left) return false
    if (detail != other.detail) return false
    if (otp_resends_left != other.otp_resends_left) return false
    if (retry_after_seconds != other.retry_after_seconds) return false
    if (app_store != other.app_store) return false
    if (google_play != other.google_play) return false
    if (product_type != other.product_type) return false
    if (product_id != other.product_id) return false
    return true
  }

  override fun hashCode(): Int {
    var result = hashCode
    // hashCode is the cached value inherited from Message and 0 means not yet computed; a message
    // whose computed hash is exactly 0 is recomputed on every call.
    if (result == 0) {
      result = unknownFields.hashCode()
      // this.result is needed because the local variable result shadows the property; each step
      // folds one field in as result * 37 + fieldHash, and a null nullable field contributes 0.
      result = result * 37 + this.result.hashCode()
      result = result * 37 + transaction_id.hashCode()
      result = result * 37 + order_id.hashCode()
      result = result * 37 + (amount?.hashCode() ?: 0)
      result = result * 37 + expires_at_unix.hashCode()
      result = result * 37 + otp_max_attempts.hashCode()
      result = result * 37 + (otp_attempts_left?.hashCode() ?: 0)
      result = result * 37 + detail.hashCode()
      result = result * 37 + (otp_resends_left?.hashCode() ?: 0)
      result = result * 37 + retry_after_seconds.hashCode()
      result = result * 37 + (app_store?.hashCode() ?: 0)
      result = result * 37 + (google_play?.hashCode() ?: 0)
      result = result * 37 + product_type.hashCode()
      result = result * 37 + product_id.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Null nullable fields are left out, while non-null scalars are printed even at their defaults,
   * e.g. expires_at_unix=0; string fields pass through Wire's sanitize helper before joining.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    // The local list named result shadows the property, so the status code is read through
    // this.result.
    result += """result=${this.result}"""
    result += """transaction_id=${sanitize(transaction_id)}"""
    result += """order_id=${sanitize(order_id)}"""
    if (amount != null) result += """amount=$amount"""
    result += """expires_at_unix=$expires_at_unix"""
    result += """otp_max_attempts=$otp_max_attempts"""
    if (otp_attempts_left != null) result += """otp_attempts_left=$otp_attempts_left"""
    result += """detail=${sanitize(detail)}"""
    if (otp_resends_left != null) result += """otp_resends_left=$otp_resends_left"""
    result += """retry_after_seconds=$retry_after_seconds"""
    if (app_store != null) result += """app_store=$app_store"""
    if (google_play != null) result += """google_play=$google_play"""
    result += """product_type=${sanitize(product_type)}"""
    result += """product_id=${sanitize(product_id)}"""
    return result.joinToString(prefix = "PaymentResult{", separator = ", ", postfix = "}")
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<PaymentResult> = object : ProtoAdapter<PaymentResult>(
      FieldEncoding.LENGTH_DELIMITED, 
      PaymentResult::class, 
      "type.googleapis.com/clientapi.payments.v1.PaymentResult", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/payments/v1/payments.proto"
    ) {
      // Must add up to exactly the bytes the encode methods write. Proto3 defaults (UNSPECIFIED,
      // empty string, 0) and a null amount are skipped and cost nothing, and unknownFields are
      // counted at their raw size.
      override fun encodedSize(`value`: PaymentResult): Int {
        var size = value.unknownFields.size
        if (value.result != PaymentResultCode.PAYMENT_RESULT_CODE_UNSPECIFIED) size += PaymentResultCode.ADAPTER.encodedSizeWithTag(1, value.result)
        if (value.transaction_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.transaction_id)
        if (value.order_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.order_id)
        if (value.amount != null) size += Money.ADAPTER.encodedSizeWithTag(5, value.amount)
        if (value.expires_at_unix != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(6, value.expires_at_unix)
        if (value.otp_max_attempts != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(7, value.otp_max_attempts)
        // Passed without a guard: a null value adds 0, but an explicit 0 is still sized and
        // written. Tag 8 as a varint is one byte (8 << 3 = 64) plus one byte for the value 0, so 2
        // bytes, which lets a reader tell zero attempts apart from absent.
        size += ProtoAdapter.INT32.encodedSizeWithTag(8, value.otp_attempts_left)
        if (value.detail != "") size += ProtoAdapter.STRING.encodedSizeWithTag(9, value.detail)
        size += ProtoAdapter.INT32.encodedSizeWithTag(10, value.otp_resends_left)
        if (value.retry_after_seconds != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(11, value.retry_after_seconds)
        // Same null-sized-as-zero handling for both store contexts; since init allows at most one,
        // at most one of these lines adds bytes.
        size += AppStorePurchaseContext.ADAPTER.encodedSizeWithTag(12, value.app_store)
        size += GooglePlayPurchaseContext.ADAPTER.encodedSizeWithTag(13, value.google_play)
        if (value.product_type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(14, value.product_type)
        if (value.product_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(15, value.product_id)
        return size
      }

      // Writes known fields and then the unknown bytes. Fields 12 and 13 come after 14 and 15,
      // which the decoder accepts because it matches on tags in any order.
      override fun encode(writer: ProtoWriter, `value`: PaymentResult) {
        if (value.result != PaymentResultCode.PAYMENT_RESULT_CODE_UNSPECIFIED) PaymentResultCode.ADAPTER.encodeWithTag(writer, 1, value.result)
        if (value.transaction_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.transaction_id)
        if (value.order_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.order_id)
        if (value.amount != null) Money.ADAPTER.encodeWithTag(writer, 5, value.amount)
        if (value.expires_at_unix != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 6, value.expires_at_unix)
        if (value.otp_max_attempts != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.otp_max_attempts)
        ProtoAdapter.INT32.encodeWithTag(writer, 8, value.otp_attempts_left)
        if (value.detail != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.detail)
        ProtoAdapter.INT32.encodeWithTag(writer, 10, value.otp_resends_left)
        if (value.retry_after_seconds != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 11, value.retry_after_seconds)
        if (value.product_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 14, value.product_type)
        if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 15, value.product_id)
        AppStorePurchaseContext.ADAPTER.encodeWithTag(writer, 12, value.app_store)
        GooglePlayPurchaseContext.ADAPTER.encodeWithTag(writer, 13, value.google_play)
        writer.writeBytes(value.unknownFields)
      }

      // A ReverseProtoWriter fills its buffer from the end backwards, so the calls run in the
      // exact reverse of the forward encoder. unknownFields are written first and land last, and
      // both encoders produce the same byte sequence.
      override fun encode(writer: ReverseProtoWriter, `value`: PaymentResult) {
        writer.writeBytes(value.unknownFields)
        GooglePlayPurchaseContext.ADAPTER.encodeWithTag(writer, 13, value.google_play)
        AppStorePurchaseContext.ADAPTER.encodeWithTag(writer, 12, value.app_store)
        if (value.product_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 15, value.product_id)
        if (value.product_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 14, value.product_type)
        if (value.retry_after_seconds != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 11, value.retry_after_seconds)
        ProtoAdapter.INT32.encodeWithTag(writer, 10, value.otp_resends_left)
        if (value.detail != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.detail)
        ProtoAdapter.INT32.encodeWithTag(writer, 8, value.otp_attempts_left)
        if (value.otp_max_attempts != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.otp_max_attempts)
        if (value.expires_at_unix != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 6, value.expires_at_unix)
        if (value.amount != null) Money.ADAPTER.encodeWithTag(writer, 5, value.amount)
        if (value.order_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.order_id)
        if (value.transaction_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.transaction_id)
        if (value.result != PaymentResultCode.PAYMENT_RESULT_CODE_UNSPECIFIED) PaymentResultCode.ADAPTER.encodeWithTag(writer, 1, value.result)
      }

      // Every local starts at its proto3 default or null, so a field absent from the input keeps
      // that value; forEachTag consumes the message and returns the unknown fields it collected.
      override fun decode(reader: ProtoReader): PaymentResult {
        var result: PaymentResultCode = PaymentResultCode.PAYMENT_RESULT_CODE_UNSPECIFIED
        var transaction_id: String = ""
        var order_id: String = ""
        var amount: Money? = null
        var expires_at_unix: Long = 0L
        var otp_max_attempts: Int = 0
        var otp_attempts_left: Int? = null
        var detail: String = ""
        var otp_resends_left: Int? = null
        var retry_after_seconds: Long = 0L
        var app_store: AppStorePurchaseContext? = null
        var google_play: GooglePlayPurchaseContext? = null
        var product_type: String = ""
        var product_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number with no matching constant raises EnumConstantNotFoundException. Its
            // raw number is then kept as an unknown varint under tag 1, so re-encoding preserves
            // it. Meanwhile result keeps its earlier value, UNSPECIFIED unless a prior tag 1 set
            // it.
            1 -> try {
              result = PaymentResultCode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // If a tag repeats in the input, each assignment overwrites the previous one, so the
            // last occurrence wins for every field here.
            2 -> transaction_id = ProtoAdapter.STRING.decode(reader)
            3 -> order_id = ProtoAdapter.STRING.decode(reader)
            5 -> amount = Money.ADAPTER.decode(reader)
            6 -> expires_at_unix = ProtoAdapter.INT64.decode(reader)
            7 -> otp_max_attempts = ProtoAdapter.INT32.decode(reader)
            8 -> otp_attempts_left = ProtoAdapter.INT32.decode(reader)
            9 -> detail = ProtoAdapter.STRING.decode(reader)
            10 -> otp_resends_left = ProtoAdapter.INT32.decode(reader)
            11 -> retry_after_seconds = ProtoAdapter.INT64.decode(reader)
            // Fields 12 and 13 are stored independently; if both occur, the constructor call below
            // throws rather than keeping only the later one.
            12 -> app_store = AppStorePurchaseContext.ADAPTER.decode(reader)
            13 -> google_play = GooglePlayPurchaseContext.ADAPTER.decode(reader)
            14 -> product_type = ProtoAdapter.STRING.decode(reader)
            15 -> product_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Building through the primary constructor reruns the init check, so malformed input
        // surfaces as IllegalArgumentException from decode.
        return PaymentResult(
          result = result,
          transaction_id = transaction_id,
          order_id = order_id,
          amount = amount,
          expires_at_unix = expires_at_unix,
          otp_max_attempts = otp_max_attempts,
          otp_attempts_left = otp_attempts_left,
          detail = detail,
          otp_resends_left = otp_resends_left,
          retry_after_seconds = retry_after_seconds,
          app_store = app_store,
          google_play = google_play,
          product_type = product_type,
          product_id = product_id,
          unknownFields = unknownFields
        )
      }

      // Copies scalars and strings unchanged and delegates amount and the store contexts to their
      // own adapters' redact. Unknown fields are replaced with ByteString.EMPTY, so redacted
      // copies lose any bytes this adapter did not understand.
      override fun redact(`value`: PaymentResult): PaymentResult = PaymentResult(
        result = value.result,
        transaction_id = value.transaction_id,
        order_id = value.order_id,
        amount = value.amount?.let(Money.ADAPTER::redact),
        expires_at_unix = value.expires_at_unix,
        otp_max_attempts = value.otp_max_attempts,
        otp_attempts_left = value.otp_attempts_left,
        detail = value.detail,
        otp_resends_left = value.otp_resends_left,
        retry_after_seconds = value.retry_after_seconds,
        app_store = value.app_store?.let(AppStorePurchaseContext.ADAPTER::redact),
        google_play = value.google_play?.let(GooglePlayPurchaseContext.ADAPTER::redact),
        product_type = value.product_type,
        product_id = value.product_id,
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed version identifier for Java serialization of the message.
     */
    private const val serialVersionUID: Long = 0L
  }
}
