/*
 * Holds everything tracked for one gift payment attempt, as an immutable value: the draft, the key
 * used to create it, the current phase, and the intent, Google Play, OTP and retry data filled in
 * as the flow advances. A new record starts in CREATING with no error and zero retries.
 */
package org.elvefen.payment.v2.gift

import org.elvefen.payment.v2.domain.GooglePlayContext
import org.elvefen.payment.v2.domain.OtpPolicy
import org.elvefen.payment.v2.domain.PaymentMoney

data class GiftPaymentRecord(
    val localId: String,
    val draft: GiftPaymentDraft,
    val createIdempotencyKey: String,
    val phase: GiftPaymentPhase = GiftPaymentPhase.CREATING,
    val intentId: String? = null,
    val transactionId: String? = null,
    val googlePlayContext: GooglePlayContext? = null,
    val purchaseToken: String? = null,
    val pendingOtpCode: String? = null,
    val amount: PaymentMoney? = null,
    val otpPolicy: OtpPolicy = OtpPolicy(null, null, null, null, 0L),
    val otpResendAvailableAtEpochMillis: Long? = null,
    val pendingResendIdempotencyKey: String? = null,
    val lastStatus: GiftIntentStatusKind = GiftIntentStatusKind.INVALID_RESPONSE,
    val lastError: GiftErrorKind = GiftErrorKind.NONE,
    val retryAttempt: Int = 0,
    val nextAttemptAtEpochMillis: Long? = null,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
) {
    /**
     * Two drafts match when their checkoutKey values are equal, so drafts that differ only outside
     * that key still match.
     */
    fun matches(other: GiftPaymentDraft): Boolean = draft.checkoutKey() == other.checkoutKey()

    /**
     * Only phase, provider, product kind, status and error are printed, so tokens, OTP codes, keys
     * and ids stay out of logs.
     */
    override fun toString(): String =
        "GiftPaymentRecord(phase=$phase, provider=${draft.provider}, product=${draft.product.kind}, status=$lastStatus, error=$lastError, identifiers=<redacted>)"
}
