/*
 * Models the self-payment process as a closed set of states, so a `when` over them can be
 * exhaustive without an else branch. Every state except Idle carries a localId, and only
 * Recoverable allows it to be null.
 */
package org.elvefen.payment.v2.domain

sealed interface SelfPaymentState {
    data object Idle : SelfPaymentState

    data class Creating(val localId: String) : SelfPaymentState

    data class SessionExpired(
        val localId: String,
        val sessionId: String,
    ) : SelfPaymentState {
        /**
         * The generated data-class toString would print localId and sessionId; this override hides
         * both, while equality and copy still use them.
         */
        override fun toString(): String = "SessionExpired(<redacted>)"
    }

    data class OtpRequired(
        val localId: String,
        val amount: PaymentMoney?,
        val policy: OtpPolicy,
        val resendAvailableAtEpochMillis: Long?,
        val lastResult: PaymentResultKind,
        val sessionId: String,
    ) : SelfPaymentState

    data class StoreReady(
        val localId: String,
        val localizedPrice: String?,
    ) : SelfPaymentState

    data class AwaitingStore(val localId: String) : SelfPaymentState

    data class AlreadyOwned(val localId: String) : SelfPaymentState

    data class Redirected(
        val localId: String,
        val product: PaymentProduct,
    ) : SelfPaymentState

    data class Pending(
        val localId: String,
        val paid: Boolean,
    ) : SelfPaymentState

    data class Fulfilled(val localId: String) : SelfPaymentState

    data class Recoverable(
        val localId: String?,
        val reason: PaymentFailureReason,
    ) : SelfPaymentState

    /**
     * canUseGooglePlay defaults to false, so a Closed built without it reports false.
     */
    data class Closed(
        val localId: String,
        val result: PaymentResultKind,
        val canUseGooglePlay: Boolean = false,
    ) : SelfPaymentState
}
