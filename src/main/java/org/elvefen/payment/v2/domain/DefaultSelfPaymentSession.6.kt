package org.elvefen.payment.v2.domain

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.elvefen.payment.v2.data.SelfGooglePlayBillingGateway
import org.elvefen.payment.v2.data.SelfGooglePlayPrepareResult
import org.elvefen.payment.v2.data.SelfGooglePlayQueryResult
import org.elvefen.payment.v2.data.SelfGooglePlayUpdate
import org.elvefen.payment.v2.data.SelfPaymentGateway
import org.elvefen.payment.v2.data.SelfPaymentPhase
import org.elvefen.payment.v2.data.SelfPaymentRecord

class DefaultSelfPaymentSession private constructor(
    private val scope: CoroutineScope,
    private val workDispatcher: CoroutineDispatcher,
    private val backend: SelfPaymentGateway,
    internal val googlePlay: SelfGooglePlayBillingGateway,
    internal val nowMillis: () -> Long
) : SelfPaymentSession {
    // Serializes actions that read and change payment records.
    internal val actionMutex = Mutex()

    private val mutableState = MutableStateFlow<SelfPaymentState>(SelfPaymentState.Idle)

    enum class RetryOperation {
        CREATE,
        CONFIRM,
        RESEND,
        STATUS,
        BLOCKING_STATUS
    }

    internal suspend fun prepareStore(record: SelfPaymentRecord) {
        if (!isCurrentAccount(record)) {
            setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
        val storeContext = record.googlePlayContext
        if (storeContext == null) {
            setRecoverable(record.localId, PaymentFailureReason.INVALID_STORE_CONTEXT)
            return
        }
        // The READY_FOR_STORE phase is persisted before the store is asked to prepare; if saving
        // fails, no store call and no state change happen.
        if (!save(
            record.copy(
                phase = SelfPaymentPhase.READY_FOR_STORE,
                failureReason = null,
                updatedAt = nowMillis()
            )
        )) return
        when (
            val result = googlePlay.prepare(
                localId = record.localId,
                storeContext = storeContext,
                type = record.product.storeProductType
            )
        ) {
            is SelfGooglePlayPrepareResult.Ready -> mutableState.value =
                SelfPaymentState.StoreReady(record.localId, result.localizedPrice)

            is SelfGooglePlayPrepareResult.Failure -> setRecoverable(
                record.localId,
                result.reason.toPaymentFailure()
            )
        }
    }

    internal suspend fun recoverOwnedPurchase(record: SelfPaymentRecord) {
        when (val result = googlePlay.queryPurchases()) {
            is SelfGooglePlayQueryResult.Failure -> {
                setRecoverable(record.localId, result.reason.toPaymentFailure())
                return
            }

            is SelfGooglePlayQueryResult.Success -> {
                // When no returned purchase matches a record, the backend status is polled
                // instead.
                if (!matchPurchases(result.purchases)) pollStatus(record)
            }
        }
    }

    suspend fun onGooglePlayUpdate(update: SelfGooglePlayUpdate): Unit =
        withContext(scope.coroutineContext + workDispatcher) {
            // Mutex is not reentrant, so prepareStore and recoverOwnedPurchase are called here
            // while this lock is held and never take it themselves.
            actionMutex.withLock {
                // Updates for another account, or for records no longer AWAITING_STORE, are
                // ignored; a Failure with no localId changes nothing.
                when (update) {
                    is SelfGooglePlayUpdate.Purchases -> matchPurchases(update.purchases)
                    is SelfGooglePlayUpdate.UserCancelled -> {
                        val record = find(update.localId)
                            ?.takeIf { isCurrentAccount(it) && it.phase == SelfPaymentPhase.AWAITING_STORE }
                        // A cancelled purchase goes back through prepareStore, so the user can
                        // start the purchase again.
                        if (record != null) prepareStore(record)
                    }

                    is SelfGooglePlayUpdate.ItemAlreadyOwned -> {
                        val record = find(update.localId)
                            ?.takeIf { isCurrentAccount(it) && it.phase == SelfPaymentPhase.AWAITING_STORE }
                        // The store reports this item as already owned, so existing purchases are
                        // queried rather than reported as an error.
                        if (record != null) recoverOwnedPurchase(record)
                    }

                    is SelfGooglePlayUpdate.Failure -> update.localId
                        ?.let(::find)
                        ?.takeIf { isCurrentAccount(it) && it.phase == SelfPaymentPhase.AWAITING_STORE }
                        ?.let {
                            setRecoverable(it.localId, update.reason.toPaymentFailure())
                        }
                }
            }
        }

    private suspend fun confirmGooglePlay(record: SelfPaymentRecord) {
        if (!isCurrentAccount(record)) {
            setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
        // A record without an orderId or purchaseToken cannot be confirmed and is marked
        // INVALID_RESPONSE.
        val orderId = record.orderId ?: run {
            setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        val purchaseToken = record.purchaseToken ?: run {
            setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        val pending = record.copy(
            phase = SelfPaymentPhase.CONFIRMING,
            failureReason = null,
            updatedAt = nowMillis()
        )
        if (!save(pending)) return
        // The outcome stays unknown until the backend confirmation result is handled.
        mutableState.value = SelfPaymentState.Pending(record.localId, outcomeKnown = false)
        handleGatewayResult(
            record = pending,
            result = backend.confirmGooglePlay(orderId, purchaseToken, record.product),
            operation = RetryOperation.CONFIRM
        )
    }

}
