/*
 * Models each stage of a gift payment as one variant of a sealed interface, so a `when` over
 * GiftPaymentState can be checked as exhaustive. Every variant but Idle carries the localId of its
 * payment.
 */
package org.elvefen.payment.v2.gift

import org.elvefen.payment.v2.domain.OtpPolicy
import org.elvefen.payment.v2.domain.PaymentFailureReason
import org.elvefen.payment.v2.domain.PaymentMoney

sealed interface GiftPaymentState {
    data object Idle : GiftPaymentState
    data class Creating(val localId: String) : GiftPaymentState
    data class Redirected(val localId: String) : GiftPaymentState
    /**
     * localizedPrice is nullable, so a caller showing it needs a fallback for null.
     */
    data class StoreReady(val localId: String, val localizedPrice: String?) : GiftPaymentState
    data class AwaitingStore(val localId: String) : GiftPaymentState
    data class Pending(val localId: String, val paid: Boolean) : GiftPaymentState
    data class Delivered(val localId: String, val readyToActivate: Boolean) : GiftPaymentState
    data class AlreadyOwned(val localId: String) : GiftPaymentState
    data class OtpRequired(
        val localId: String,
        val amount: PaymentMoney?,
        val policy: OtpPolicy,
        val resendAvailableAtEpochMillis: Long?,
        val error: GiftErrorKind,
    ) : GiftPaymentState
    /**
     * Only here may localId be null, for failures not tied to a known payment.
     */
    data class Recoverable(val localId: String?, val reason: PaymentFailureReason) : GiftPaymentState
    /**
     * canUseGooglePlay defaults to false unless the caller passes true.
     */
    data class Closed(
        val localId: String,
        val status: GiftIntentStatusKind,
        val error: GiftErrorKind,
        val canUseGooglePlay: Boolean = false,
    ) : GiftPaymentState
}
