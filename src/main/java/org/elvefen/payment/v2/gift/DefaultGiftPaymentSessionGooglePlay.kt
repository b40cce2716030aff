/*
 * Launches the Google Play purchase for a gift payment and applies the launch result to the stored
 * payment while holding the session mutex.
 */
package org.elvefen.payment.v2.gift

import android.app.Activity
import kotlinx.coroutines.sync.withLock
import org.elvefen.payment.v2.data.SelfGooglePlayFailure
import org.elvefen.payment.v2.data.SelfGooglePlayLaunchResult
import org.elvefen.payment.v2.domain.PaymentFailureReason

/**
 * Reports SERVICE_UNAVAILABLE without touching the store when canLaunch returns false.
 */
internal fun DefaultGiftPaymentSession.launchGooglePlayOrFail(
    activity: Activity,
    canLaunch: () -> Boolean,
    localId: String,
): SelfGooglePlayLaunchResult = if (canLaunch()) googlePlay.launch(activity, localId)
    else SelfGooglePlayLaunchResult.Failure(SelfGooglePlayFailure.SERVICE_UNAVAILABLE)

internal suspend fun DefaultGiftPaymentSession.applyGooglePlayResult(
    localId: String,
    result: SelfGooglePlayLaunchResult,
) {
    mutex.withLock {
        val current = find(localId) ?: return
        if (!isCurrentAccount(current)) {
            recoverable(localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
        // Only a payment still awaiting the store changes; a Launched result needs no update.
        if (current.phase != GiftPaymentPhase.AWAITING_STORE || result == SelfGooglePlayLaunchResult.Launched) return
        if (result == SelfGooglePlayLaunchResult.UserCancelled) {
            // Cancellation returns the payment to READY_FOR_STORE with a new timestamp and reports
            // no failure.
            prepareStore(current.copy(phase = GiftPaymentPhase.READY_FOR_STORE, updatedAtEpochMillis = nowMillis()))
            return
        }
        if (result == SelfGooglePlayLaunchResult.ItemAlreadyOwned) {
            recoverStorePurchase(current)
            return
        }
        // Other results are failures: the phase is rolled back first, and the reason is reported
        // only if that save succeeds.
        val reversed = current.copy(phase = GiftPaymentPhase.READY_FOR_STORE)
        if (save(reversed)) {
            recoverable(localId, toFailure((result as SelfGooglePlayLaunchResult.Failure).reason))
        }
    }
}
