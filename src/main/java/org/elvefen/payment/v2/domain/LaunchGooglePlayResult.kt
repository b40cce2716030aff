/*
 * Applies the outcome of a Google Play launch to a locally stored payment record, holding
 * actionMutex so it cannot interleave with other session actions. It does nothing if the record is
 * gone. If the record belongs to another account, it marks the record recoverable with
 * ACCOUNT_CHANGED.
 */
package org.elvefen.payment.v2.domain

import kotlinx.coroutines.sync.withLock
import org.elvefen.payment.v2.data.SelfGooglePlayLaunchResult
import org.elvefen.payment.v2.data.SelfPaymentPhase

internal suspend fun DefaultSelfPaymentSession.launchGooglePlayResult(
    localId: String,
    launchResult: SelfGooglePlayLaunchResult,
) {
    actionMutex.withLock {
        val current = find(localId) ?: return
        val accountCurrent = isCurrentAccount(current)
        if (!accountCurrent) {
            setRecoverable(localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
        // Only a pending store launch that did not start needs follow-up.
        if (current.phase != SelfPaymentPhase.AWAITING_STORE || launchResult == SelfGooglePlayLaunchResult.Launched) return
        when (launchResult) {
            SelfGooglePlayLaunchResult.UserCancelled -> {
                // On cancellation, the record gets a fresh timestamp and goes back through
                // prepareStore.
                prepareStore(current.copy(phase = SelfPaymentPhase.READY_FOR_STORE, updatedAtEpochMillis = nowMillis()))
            }
            SelfGooglePlayLaunchResult.ItemAlreadyOwned -> recoverOwnedPurchase(current)
            is SelfGooglePlayLaunchResult.Failure -> {
                // The failure reason is recorded only when the phase change is saved.
                if (save(current.copy(phase = SelfPaymentPhase.READY_FOR_STORE))) {
                    setRecoverable(current.localId, launchResult.reason.toPaymentFailure())
                }
            }
            // Unreachable because of the early return above, but it keeps the when exhaustive.
            SelfGooglePlayLaunchResult.Launched -> Unit
        }
    }
}
