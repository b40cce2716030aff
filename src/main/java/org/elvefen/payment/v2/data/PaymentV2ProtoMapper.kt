/*
 * Turns a backend PaymentResult message into a BackendPaymentResult, checked against the provider
 * and store product type the caller expected. map derives the result kind, then validates product,
 * ids, Google Play data and money in turn. Any broken rule that makes the message unusable returns
 * invalidResult(). A bad optional field, such as the amount or a malformed id, is only dropped to
 * null unless a later rule requires it. The string checkers use non-local returns from inside also
 * blocks to yield null.
 */
package org.elvefen.payment.v2.data

import clientapi.payments.v1.PaymentResult

import org.elvefen.payment.v2.domain.BackendPaymentResult
import org.elvefen.payment.v2.domain.GooglePlayContext
import org.elvefen.payment.v2.domain.OtpPolicy
import org.elvefen.payment.v2.domain.PaymentMoney
import org.elvefen.payment.v2.domain.PaymentProduct
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentResultKind
import org.elvefen.payment.v2.domain.StoreProductType

internal object PaymentV2ProtoMapper {
    /**
     * Length caps apply after trimming; a value longer than its cap is treated as invalid rather
     * than cut short.
     */
    private const val MAX_PRODUCT_ID_LENGTH = 128
    private const val MAX_IDENTIFIER_LENGTH = 256
    private const val MAX_MONEY_LENGTH = 64
    private const val MAX_OBFUSCATED_ID_LENGTH = 64
    private const val MACHINE_PUNCTUATION = "._-"

    fun map(
        response: PaymentResult,
        expectedProvider: PaymentProvider,
        storeProductType: StoreProductType,
    ): BackendPaymentResult {
        val kind = response.result.toDomainKind()
        // A product is built when either field is present, so a type without an id, or an id with
        // an unknown type, fails the whole result; both empty means no product.
        val product = if (response.product_type.isNotEmpty() || response.product_id.isNotEmpty()) {
            val productId = response.product_id.validOpaque(MAX_PRODUCT_ID_LENGTH)
                ?: return invalidResult()
            when (response.product_type) {
                "sticker" -> PaymentProduct.sticker(productId)
                "super_like_pack" -> PaymentProduct.superLikePack(productId)
                "campaign" -> PaymentProduct.campaign(productId)
                "subscription" -> PaymentProduct.subscription(productId)
                else -> return invalidResult()
            }
        } else {
            null
        }
        // Rejects a product that does not support the expected provider, even when the kind itself
        // is fine.
        if (product != null && !product.supportsProvider(expectedProvider)) return invalidResult()
        // Bad ids become null here instead of failing; later rules decide which kinds need them.
        val orderId = response.order_id.validOpaque(MAX_IDENTIFIER_LENGTH)
        val transactionId = response.transaction_id.validOpaque(MAX_IDENTIFIER_LENGTH)
        // Only a READY result carries Google Play data, and it must come with the Google Play
        // provider and no app_store block alongside.
        val googlePlayContext = if (kind == PaymentResultKind.READY) {
            if (expectedProvider != PaymentProvider.GOOGLE_PLAY || response.app_store != null) {
                return invalidResult()
            }
            val google = response.google_play ?: return invalidResult()
            val productId = google.product_id.validMachine(MAX_PRODUCT_ID_LENGTH)
                ?: return invalidResult()
            val accountId = google.obfuscated_account_id.validMachine(MAX_OBFUSCATED_ID_LENGTH)
                ?: return invalidResult()
            val profileId = google.obfuscated_profile_id.validMachine(MAX_OBFUSCATED_ID_LENGTH)
                ?: return invalidResult()
            // A blank base plan means none; otherwise it must pass the same machine check as the
            // product id.
            val basePlanId =
                if (google.base_plan_id.isBlank()) {
                    null
                } else {
                    google.base_plan_id.validMachine(MAX_PRODUCT_ID_LENGTH) ?: return invalidResult()
                }
            // One-time products must have no base plan at all; the raw field is checked, so "  "
            // passes as null above yet still fails here with length 2.
            val basePlanConsistent =
                when (storeProductType) {
                    StoreProductType.SUBSCRIPTION -> true
                    StoreProductType.ONE_TIME -> google.base_plan_id.length <= 0
                }
            if (!basePlanConsistent) return invalidResult()
            GooglePlayContext(productId, basePlanId, accountId, profileId)
        } else {
            null
        }
        // READY needs an order id that survived validation.
        if (kind == PaymentResultKind.READY && orderId == null) return invalidResult()
        // Every kind in OTP_RESULTS is accepted only when PaymentProvider.TMCELL was expected, and
        // OTP_SENT also needs a usable transaction id.
        if (kind in OTP_RESULTS &&
            expectedProvider != PaymentProvider.TMCELL
        ) {
            return invalidResult()
        }
        if (kind == PaymentResultKind.OTP_SENT && transactionId == null) return invalidResult()
        if (kind == PaymentResultKind.PAYMENT_SESSION_EXPIRED &&
            expectedProvider != PaymentProvider.TMCELL
        ) {
            return invalidResult()
        }
        val pendingProductPurchase = kind == PaymentResultKind.PRODUCT_PURCHASE_PENDING
        // A pending purchase needs at least one id, since those ids are what it reports.
        if (pendingProductPurchase && orderId == null && transactionId == null) {
            return invalidResult()
        }
        // A pending purchase reports its ids only through the pending fields.
        val safeOrderId = orderId.takeUnless { pendingProductPurchase }
        val safeTransactionId = transactionId.takeUnless { pendingProductPurchase }
        // Each id lands in exactly one pair: a pending order id "A1" gives orderId null and
        // blockingOrderId "A1".
        val pendingOrderId = orderId.takeIf { pendingProductPurchase }
        val pendingTransactionId = transactionId.takeIf { pendingProductPurchase }
        // An amount is kept only if its value is a plain decimal and its currency three capital
        // letters; otherwise amount is null but the result stays valid, so "1e3" or "usd" only
        // drop it.
        val amount = response.amount
        val money =
            amount?.value_
                ?.takeIf { it.isDecimal() }
                ?.let { value ->
                    amount.currency.takeIf(CURRENCY_PATTERN::matches)?.let { currency ->
                        PaymentMoney(decimalValue = value, currency = currency)
                    }
                }
        // OTP limits are kept only when meaningful: expiry and max attempts must be positive,
        // remaining counts present and non-negative, and a negative retry delay becomes 0.
        return BackendPaymentResult(
            kind = kind,
            orderId = safeOrderId,
            transactionId = safeTransactionId,
            blockingOrderId = pendingOrderId,
            blockingTransactionId = pendingTransactionId,
            amount = money,
            otpPolicy = OtpPolicy(
                expiresAtEpochSeconds = response.expires_at_unix.takeIf { it > 0L },
                maxAttempts = response.otp_max_attempts.takeIf { it > 0 },
                attemptsLeft = response.otp_attempts_left?.takeIf { it >= 0 },
                resendsLeft = response.otp_resends_left?.takeIf { it >= 0 },
                retryAfterSeconds = response.retry_after_seconds.coerceAtLeast(0L),
            ),
            googlePlayContext = googlePlayContext,
            product = product,
        )
    }

    /**
     * The when has no else, so every wire code is mapped; UNSPECIFIED becomes INVALID_RESPONSE, so
     * an unset code is never read as a real outcome.
     */
    private fun clientapi.payments.v1.PaymentResultCode.toDomainKind(): PaymentResultKind =
        when (this) {
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_UNSPECIFIED ->
                PaymentResultKind.INVALID_RESPONSE
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_PAID ->
                PaymentResultKind.PAID
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_PROCESSING ->
                PaymentResultKind.PROCESSING
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_OTP_SENT ->
                PaymentResultKind.OTP_SENT
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_OTP_INVALID ->
                PaymentResultKind.OTP_INVALID
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_OTP_EXPIRED ->
                PaymentResultKind.OTP_EXPIRED
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_OTP_EXHAUSTED ->
                PaymentResultKind.OTP_EXHAUSTED
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_OTP_SEND_FAILED ->
                PaymentResultKind.OTP_SEND_FAILED
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_INVALID_PHONE ->
                PaymentResultKind.INVALID_PHONE
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_SERVICE_INACTIVE ->
                PaymentResultKind.SERVICE_INACTIVE
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_UNKNOWN_PRODUCT ->
                PaymentResultKind.UNKNOWN_PRODUCT
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_INVALID_PRODUCT ->
                PaymentResultKind.INVALID_PRODUCT
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_PROVIDER_REJECTED ->
                PaymentResultKind.PROVIDER_REJECTED
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_INSUFFICIENT_FUNDS ->
                PaymentResultKind.INSUFFICIENT_FUNDS
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_SUBSCRIPTION_ALREADY_ACTIVE ->
                PaymentResultKind.SUBSCRIPTION_ALREADY_ACTIVE
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_IDEMPOTENCY_CONFLICT ->
                PaymentResultKind.IDEMPOTENCY_CONFLICT
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_OTP_RESEND_TOO_SOON ->
                PaymentResultKind.OTP_RESEND_TOO_SOON
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_OTP_RESEND_EXHAUSTED ->
                PaymentResultKind.OTP_RESEND_EXHAUSTED
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_READY ->
                PaymentResultKind.READY
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_PRODUCT_ALREADY_OWNED ->
                PaymentResultKind.PRODUCT_ALREADY_OWNED
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_PRODUCT_PURCHASE_PENDING ->
                PaymentResultKind.PRODUCT_PURCHASE_PENDING
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_FULFILLED ->
                PaymentResultKind.FULFILLED
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_CHECKOUT_CLOSED ->
                PaymentResultKind.CHECKOUT_CLOSED
            clientapi.payments.v1.PaymentResultCode.PAYMENT_RESULT_CODE_PAYMENT_SESSION_EXPIRED ->
                PaymentResultKind.PAYMENT_SESSION_EXPIRED
        }

    /**
     * Kinds of the OTP flow, which map accepts only for PaymentProvider.TMCELL.
     */
    private val OTP_RESULTS = setOf(
        PaymentResultKind.OTP_SENT,
        PaymentResultKind.OTP_INVALID,
        PaymentResultKind.OTP_EXPIRED,
        PaymentResultKind.OTP_EXHAUSTED,
        PaymentResultKind.OTP_SEND_FAILED,
        PaymentResultKind.OTP_RESEND_TOO_SOON,
        PaymentResultKind.OTP_RESEND_EXHAUSTED,
    )

    /**
     * Fallback for any rule map breaks: INVALID_RESPONSE with every id, amount and OTP limit
     * cleared and no Google Play context.
     */
    private fun invalidResult(): BackendPaymentResult = BackendPaymentResult(
        kind = PaymentResultKind.INVALID_RESPONSE,
        orderId = null,
        transactionId = null,
        blockingOrderId = null,
        blockingTransactionId = null,
        amount = null,
        otpPolicy = OtpPolicy(
            expiresAtEpochSeconds = null,
            maxAttempts = null,
            attemptsLeft = null,
            resendsLeft = null,
            retryAfterSeconds = 0L,
        ),
        googlePlayContext = null,
    )

    /**
     * Trims, then accepts 1 to maxLength characters with no control, whitespace or Unicode format
     * character anywhere, returning the trimmed text; " ab " gives "ab", "a b" gives null.
     */
    private fun String.validOpaque(maxLength: Int): String? =
        trim().also { value ->
            if (value.length !in 1..maxLength || value.any { it.isISOControl() || it.isWhitespace() || it.category == CharCategory.FORMAT }) {
                // Returns from validOpaque itself, not just the lambda, because also is inline.
                return null
            }
        }

    /**
     * Like validOpaque but stricter: only ASCII letters, digits and MACHINE_PUNCTUATION, so
     * "plan_1.a-b" passes while "plan/1" or "plän" give null.
     */
    private fun String.validMachine(maxLength: Int): String? =
        trim().also { value ->
            if (value.length !in 1..maxLength || value.any { character ->
                    character !in 'A'..'Z' &&
                        character !in 'a'..'z' &&
                        character !in '0'..'9' &&
                        character !in MACHINE_PUNCTUATION
                }
            ) {
                return null
            }
        }

    /**
     * Length is checked first, so the regex never sees more than MAX_MONEY_LENGTH characters.
     */
    private fun String.isDecimal(): Boolean = length in 1..MAX_MONEY_LENGTH && MONEY_PATTERN.matches(this)

    /**
     * matches needs the whole string to fit, so "USDX" fails.
     */
    private val CURRENCY_PATTERN = Regex("[A-Z]{3}")
    /**
     * Unsigned digits with an optional fraction of one to nine digits: "10" and "10.25" pass;
     * "10.", ".5" and "-1" fail.
     */
    private val MONEY_PATTERN = Regex("[0-9]+(?:\\.[0-9]{1,9})?")
}
