/*
 * Defines the states a payment checkout screen can show, from processing and OTP entry through
 * pending, recoverable failure, Google Play fallback and closed outcomes. Two states derive flags
 * from their own data: OTP entry decides whether a code can still be submitted, and recoverable
 * failure decides whether a retry is offered.
 */
package org.elvefen.payment.v2.ui

import org.elvefen.payment.v2.catalog.GooglePlayFallbackOffer
import org.elvefen.payment.v2.domain.OtpPolicy
import org.elvefen.payment.v2.domain.PaymentFailureReason
import org.elvefen.payment.v2.domain.PaymentMoney
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentResultKind
import org.elvefen.payment.v2.domain.SelfPaymentState

/**
 * States shown by the payment checkout UI.
 */
sealed interface PaymentCheckoutUiState {
    data object Processing : PaymentCheckoutUiState
    data object Legacy : PaymentCheckoutUiState
    data class Ready(val provider: PaymentProvider, val amount: PaymentMoney? = null) : PaymentCheckoutUiState
    /**
     * acceptsCode is false when attemptsLeft is exactly zero or lastResult is OTP_EXPIRED,
     * OTP_EXHAUSTED or OTP_SEND_FAILED; with attemptsLeft 2 and OTP_EXPIRED it is still false.
     */
    data class OtpRequired(
        val amount: PaymentMoney?,
        val policy: OtpPolicy,
        val resendAvailableAtEpochMillis: Long?,
        val lastResult: PaymentResultKind,
        val sessionId: String? = null,
    ) : PaymentCheckoutUiState { val acceptsCode get() = policy.attemptsLeft != 0 && lastResult !in setOf(PaymentResultKind.OTP_EXPIRED, PaymentResultKind.OTP_EXHAUSTED, PaymentResultKind.OTP_SEND_FAILED) }
    data class SessionExpired(val checkpoint: SelfPaymentState.SessionExpired) : PaymentCheckoutUiState
    data class Pending(val paid: Boolean) : PaymentCheckoutUiState
    data object Fulfilled : PaymentCheckoutUiState
    data class Recoverable(val reason: PaymentFailureReason) : PaymentCheckoutUiState {
        /**
         * Only TMCELL_REQUIRED, ACCOUNT_CHANGED, CHECKOUT_IN_PROGRESS and INVALID_STORE_CONTEXT
         * block a retry; any other reason allows one.
         */
        val canRetry get() = reason !in setOf(PaymentFailureReason.TMCELL_REQUIRED, PaymentFailureReason.ACCOUNT_CHANGED, PaymentFailureReason.CHECKOUT_IN_PROGRESS, PaymentFailureReason.INVALID_STORE_CONTEXT)
    }
    data class GooglePlayOptions(val offers: List<GooglePlayFallbackOffer>) : PaymentCheckoutUiState
    data class StoreReady(val localizedPrice: String?) : PaymentCheckoutUiState
    data object AlreadyOwned : PaymentCheckoutUiState
    data object InvalidConfiguration : PaymentCheckoutUiState
    /**
     * canUseGooglePlay defaults to false, so it is true only when the creator passes it
     * explicitly.
     */
    data class Closed(val result: PaymentResultKind, val canUseGooglePlay: Boolean = false) : PaymentCheckoutUiState
}
