/*
 * Checks a gift purchase response against the draft the client sent and turns it into a
 * GiftBackendResult. map checks the intent id and each echoed draft field, then reads the context
 * branch for the draft's provider. Any mismatch or malformed required field makes the whole answer
 * an invalid() result, which keeps the server's error code when one was given. Private helpers
 * convert enums in both directions and check identifier and money strings. The object holds no
 * mutable state.
 */
package org.elvefen.payment.v2.gift

import clientapi.gifts.v1.GiftProductType
import clientapi.gifts.v1.PurchaseContext
import clientapi.gifts.v1.PurchaseErrorCode
import clientapi.gifts.v1.PurchaseIntent
import clientapi.gifts.v1.PurchaseIntentStatus
import clientapi.gifts.v1.SenderVisibility
import org.elvefen.payment.v2.domain.GooglePlayContext
import org.elvefen.payment.v2.domain.OtpPolicy
import org.elvefen.payment.v2.domain.PaymentMoney
import org.elvefen.payment.v2.domain.PaymentProvider

@Suppress("LargeClass", "MagicNumber")
object GiftProtoMapper {
    private const val MAX_IDENTIFIER_LENGTH = 256
    private const val MAX_PRODUCT_ID_LENGTH = 128
    private const val MAX_OBFUSCATED_ID_LENGTH = 64
    private const val MAX_MONEY_LENGTH = 64
    private val CURRENCY_PATTERN = Regex("[A-Z]{3}")
    /**
     * Allows unsigned digits with an optional fraction of 1 to 9 digits: "10.50" matches, while
     * "-1", "1." and ".5" do not.
     */
    private val MONEY_PATTERN = Regex("[0-9]+(?:\\.[0-9]{1,9})?")

    /**
     * Returns a populated result only when the intent exists, its id is well formed and matches
     * expectedIntentId (when one is given), every echoed field equals the draft, and the context
     * fits the draft's provider. Each failure returns invalid(errorKind) with no partial data.
     */
    @Suppress("CyclomaticComplexMethod", "ReturnCount", "LongMethod")
    fun map(
        intent: PurchaseIntent?,
        context: PurchaseContext?,
        error: PurchaseErrorCode?,
        attemptsLeft: Int?,
        expected: GiftPaymentDraft,
        expectedIntentId: String? = null,
        requirePurchaseContext: Boolean = false,
    ): GiftBackendResult {
        val errorKind = error.toDomain()
        if (intent == null) {
            // When there is no intent and no error code, NONE becomes null, so invalid reports
            // INVALID_RESPONSE.
            return invalid(errorKind.takeUnless { it == GiftErrorKind.NONE })
        }
        // The id is trimmed before use, so " abc " is stored and compared as "abc".
        val intentId = intent.id.validOpaque(MAX_IDENTIFIER_LENGTH) ?: return invalid(errorKind)
        if (expectedIntentId != null && intentId != expectedIntentId) return invalid(errorKind)
        // A null draft giftStyleId is compared as "", so it matches a response that left the style
        // empty.
        if (intent.receiver_user_id != expected.receiverUserId ||
            intent.product_type != expected.product.kind.toProto() ||
            intent.product_id != expected.product.ownerProductId ||
            intent.congratulation_message != expected.congratulationMessage ||
            intent.sender_visibility != expected.senderVisibility.toProto() ||
            intent.gift_style_id != expected.giftStyleId.orEmpty()
        ) {
            return invalid(errorKind)
        }
        val status = intent.status.toDomain()

        var googleContext: GooglePlayContext? = null
        var tmcellTransactionId: String? = null
        var tmcellAmount: PaymentMoney? = null
        var tmcellExpiresAt: Long? = null
        var tmcellMaxAttempts: Int? = null
        if (context != null) {
            when (expected.provider) {
                PaymentProvider.GOOGLE_PLAY -> {
                    // Only the draft provider's branch may be set; a branch for another provider
                    // rejects the whole response.
                    if (context.tmcell != null || context.app_store != null) return invalid(errorKind)
                    val google = context.google_play ?: return invalid(errorKind)
                    googleContext = GooglePlayContext(
                        google.product_id.validMachine(MAX_PRODUCT_ID_LENGTH) ?: return invalid(errorKind),
                        null,
                        google.obfuscated_account_id
                            .validMachine(MAX_OBFUSCATED_ID_LENGTH) ?: return invalid(errorKind),
                        google.obfuscated_profile_id
                            .validMachine(MAX_OBFUSCATED_ID_LENGTH) ?: return invalid(errorKind),
                    )
                }

                PaymentProvider.TMCELL -> {
                    if (context.google_play != null || context.app_store != null) return invalid(errorKind)
                    val tmcell = context.tmcell ?: return invalid(errorKind)
                    tmcellTransactionId = tmcell.transaction_id.validOpaque(MAX_IDENTIFIER_LENGTH) ?: return invalid(
                        errorKind,
                    )
                    val amount = tmcell.amount
                    tmcellAmount = if (amount == null) {
                        null
                    } else {
                        val decimal = amount.value_.takeIf { it.isDecimal() }
                        val currency = amount.currency.takeIf { CURRENCY_PATTERN.matches(it) }
                        if (decimal == null || currency == null) null else PaymentMoney(decimal, currency)
                    }
                    tmcellExpiresAt = tmcell.expires_at_unix.takeIf { it > 0 }
                    tmcellMaxAttempts = tmcell.otp_max_attempts.takeIf { it > 0 }
                }
            }
        }

        // Only an AWAITING_PAYMENT intent with requirePurchaseContext set must carry the
        // provider's full context. Other statuses pass with whatever fields were parsed.
        if (status == GiftIntentStatusKind.AWAITING_PAYMENT && requirePurchaseContext) {
            when (expected.provider) {
                PaymentProvider.GOOGLE_PLAY -> if (googleContext == null) return invalid(errorKind)
                PaymentProvider.TMCELL -> if (tmcellTransactionId == null || tmcellAmount == null ||
                    tmcellExpiresAt == null || tmcellMaxAttempts == null
                ) {
                    return invalid(errorKind)
                }
            }
        }
        return GiftBackendResult(
            status = status,
            error = errorKind,
            intentId = intentId,
            transactionId = tmcellTransactionId,
            googlePlayContext = googleContext,
            amount = tmcellAmount,
            otpPolicy = OtpPolicy(
                tmcellExpiresAt,
                tmcellMaxAttempts,
                attemptsLeft?.takeIf { it >= 0 },
                null,
                0L,
            ),
            updatedAtEpochSeconds = intent.updated_at_unix.takeIf { it > 0 },
        )
    }

    /**
     * UNSPECIFIED maps to the INVALID_RESPONSE status, but map still returns the intent's other
     * data with it.
     */
    private fun PurchaseIntentStatus.toDomain(): GiftIntentStatusKind = when (this) {
        PurchaseIntentStatus.PURCHASE_INTENT_STATUS_AWAITING_PAYMENT -> GiftIntentStatusKind.AWAITING_PAYMENT
        PurchaseIntentStatus.PURCHASE_INTENT_STATUS_PAYMENT_PENDING -> GiftIntentStatusKind.PAYMENT_PENDING
        PurchaseIntentStatus.PURCHASE_INTENT_STATUS_PAID -> GiftIntentStatusKind.PAID
        PurchaseIntentStatus.PURCHASE_INTENT_STATUS_FULFILLED -> GiftIntentStatusKind.FULFILLED
        PurchaseIntentStatus.PURCHASE_INTENT_STATUS_READY_TO_ACTIVATE -> GiftIntentStatusKind.READY_TO_ACTIVATE
        PurchaseIntentStatus.PURCHASE_INTENT_STATUS_FAILED -> GiftIntentStatusKind.FAILED
        PurchaseIntentStatus.PURCHASE_INTENT_STATUS_EXPIRED -> GiftIntentStatusKind.EXPIRED
        PurchaseIntentStatus.PURCHASE_INTENT_STATUS_REFUNDED -> GiftIntentStatusKind.REFUNDED
        PurchaseIntentStatus.PURCHASE_INTENT_STATUS_REFUND_REVERSED -> GiftIntentStatusKind.REFUND_REVERSED
        PurchaseIntentStatus.PURCHASE_INTENT_STATUS_UNSPECIFIED -> GiftIntentStatusKind.INVALID_RESPONSE
    }

    /**
     * A missing code means no error, while an explicit UNSPECIFIED code counts as an invalid
     * response.
     */
    private fun PurchaseErrorCode?.toDomain(): GiftErrorKind = when (this) {
        null -> GiftErrorKind.NONE
        PurchaseErrorCode.PURCHASE_ERROR_CODE_INVALID_RECEIVER -> GiftErrorKind.INVALID_RECEIVER
        PurchaseErrorCode.PURCHASE_ERROR_CODE_RECEIVER_UNAVAILABLE -> GiftErrorKind.RECEIVER_UNAVAILABLE
        PurchaseErrorCode.PURCHASE_ERROR_CODE_BLOCKED -> GiftErrorKind.BLOCKED
        PurchaseErrorCode.PURCHASE_ERROR_CODE_INVALID_PRODUCT -> GiftErrorKind.INVALID_PRODUCT
        PurchaseErrorCode.PURCHASE_ERROR_CODE_PRODUCT_ALREADY_OWNED -> GiftErrorKind.PRODUCT_ALREADY_OWNED
        PurchaseErrorCode.PURCHASE_ERROR_CODE_PRODUCT_PURCHASE_PENDING -> GiftErrorKind.PRODUCT_PURCHASE_PENDING
        PurchaseErrorCode.PURCHASE_ERROR_CODE_INVALID_STYLE -> GiftErrorKind.INVALID_STYLE
        PurchaseErrorCode.PURCHASE_ERROR_CODE_RATE_LIMITED -> GiftErrorKind.RATE_LIMITED
        PurchaseErrorCode.PURCHASE_ERROR_CODE_IDEMPOTENCY_CONFLICT -> GiftErrorKind.IDEMPOTENCY_CONFLICT
        PurchaseErrorCode.PURCHASE_ERROR_CODE_INVALID_PROOF -> GiftErrorKind.INVALID_PROOF
        PurchaseErrorCode.PURCHASE_ERROR_CODE_PROVIDER_REJECTED -> GiftErrorKind.PROVIDER_REJECTED
        PurchaseErrorCode.PURCHASE_ERROR_CODE_OTP_INVALID -> GiftErrorKind.OTP_INVALID
        PurchaseErrorCode.PURCHASE_ERROR_CODE_OTP_EXPIRED -> GiftErrorKind.OTP_EXPIRED
        PurchaseErrorCode.PURCHASE_ERROR_CODE_OTP_EXHAUSTED -> GiftErrorKind.OTP_EXHAUSTED
        PurchaseErrorCode.PURCHASE_ERROR_CODE_INSUFFICIENT_FUNDS -> GiftErrorKind.INSUFFICIENT_FUNDS
        PurchaseErrorCode.PURCHASE_ERROR_CODE_PROVIDER_UNAVAILABLE -> GiftErrorKind.PROVIDER_UNAVAILABLE
        PurchaseErrorCode.PURCHASE_ERROR_CODE_UNSPECIFIED -> GiftErrorKind.INVALID_RESPONSE
    }

    private fun GiftProductKind.toProto(): GiftProductType = when (this) {
        GiftProductKind.PREMIUM -> GiftProductType.GIFT_PRODUCT_TYPE_PREMIUM
        GiftProductKind.STICKER -> GiftProductType.GIFT_PRODUCT_TYPE_STICKER
    }

    private fun GiftSenderVisibility.toProto(): SenderVisibility = when (this) {
        GiftSenderVisibility.VISIBLE -> SenderVisibility.SENDER_VISIBILITY_VISIBLE
        GiftSenderVisibility.ANONYMOUS -> SenderVisibility.SENDER_VISIBILITY_ANONYMOUS
    }

    /**
     * Clears all data. An error of null or NONE becomes INVALID_RESPONSE, and any other code, such
     * as RATE_LIMITED, is kept so the caller still sees the server's reason.
     */
    private fun invalid(error: GiftErrorKind?): GiftBackendResult = GiftBackendResult(
        status = GiftIntentStatusKind.INVALID_RESPONSE,
        error = error?.takeUnless { it == GiftErrorKind.NONE } ?: GiftErrorKind.INVALID_RESPONSE,
        intentId = null,
        transactionId = null,
        googlePlayContext = null,
        amount = null,
        otpPolicy = OtpPolicy(null, null, null, null, 0L),
        updatedAtEpochSeconds = null,
    )

    /**
     * Trims the string, then accepts it only if its length is between 1 and max and it has no
     * control, whitespace or format characters, such as zero-width marks. It returns the trimmed
     * value or null.
     */
    private fun String.validOpaque(max: Int): String? {
        val value = trim()
        return value.takeIf { it.length in 1..max && it.all { char -> !char.isISOControl() && !char.isWhitespace() && char.category != CharCategory.FORMAT } }
    }

    /**
     * Trims the string and accepts it only if its length is between 1 and max and it uses only
     * ASCII letters, digits, '.', '_' and '-'. For example, "gift_pack.1" passes, while "gift
     * pack" and an empty string fail.
     */
    private fun String.validMachine(max: Int): String? {
        val value = trim()
        return value.takeIf {
            it.length in 1..max &&
                it.all { char -> char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' || char in "._-" }
        }
    }

    /**
     * The length limit is checked before the regex.
     */
    private fun String.isDecimal(): Boolean = length in 1..MAX_MONEY_LENGTH && MONEY_PATTERN.matches(this)
}
