/*
 * Holds one self-service payment as an immutable value: its identity, provider order and
 * transaction ids, OTP and resend state, retry scheduling, timestamps and the phase it has
 * reached. Only the identity fields and both timestamps must be supplied, so a new record starts
 * with every other field at its default.
 */
package org.elvefen.payment.v2.data

import org.elvefen.payment.v2.domain.GooglePlayContext
import org.elvefen.payment.v2.domain.OtpPolicy
import org.elvefen.payment.v2.domain.PaymentMoney
import org.elvefen.payment.v2.domain.PaymentProduct
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentResultKind
import org.elvefen.payment.v2.domain.PaymentSource

/**
 * Defaults describe a payment that has just begun: phase CREATING, no order or transaction ids,
 * retryAttempt 0, and lastResult INVALID_RESPONSE until a real result is stored.
 */
data class SelfPaymentRecord(
    val localId: String,
    val payerAccountId: String,
    val product: PaymentProduct,
    val provider: PaymentProvider,
    val source: PaymentSource,
    val createIdempotencyKey: String,
    val phase: SelfPaymentPhase = SelfPaymentPhase.CREATING,
    val orderId: String? = null,
    val transactionId: String? = null,
    val blockingOrderId: String? = null,
    val blockingTransactionId: String? = null,
    val googlePlayContext: GooglePlayContext? = null,
    val purchaseToken: String? = null,
    val pendingOtpCode: String? = null,
    val amount: PaymentMoney? = null,
    val otpPolicy: OtpPolicy = OtpPolicy(null, null, null, null, 0L),
    val otpResendAvailableAtEpochMillis: Long? = null,
    val pendingResendIdempotencyKey: String? = null,
    val subscriptionCanClose: Boolean = false,
    val lastResult: PaymentResultKind = PaymentResultKind.INVALID_RESPONSE,
    val retryAttempt: Int = 0,
    val nextAttemptAtEpochMillis: Long? = null,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val blockingProduct: PaymentProduct? = null,
    val fallbackProduct: PaymentProduct? = null,
) {
    /**
     * Replaces the generated toString so printed output shows only phase, provider, product type,
     * result and retry count, leaving out ids, tokens, the pending OTP code and the amount.
     */
    override fun toString(): String =
        "SelfPaymentRecord(phase=$phase, provider=$provider, productType=${product.type}, " +
            "lastResult=$lastResult, retryAttempt=$retryAttempt, identifiers=<redacted>)"
}
