package org.elvefen.payment.v2.domain

import clientapi.common.v1.ErrorCode
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.elvefen.payment.v2.data.PaymentGatewayResult
import org.elvefen.payment.v2.data.SelfPaymentGateway
import org.elvefen.payment.v2.data.SelfPaymentPhase
import org.elvefen.payment.v2.data.SelfPaymentRecord

internal class DefaultSelfPaymentSession(
    private val backend: SelfPaymentGateway,
    private val scope: CoroutineScope,
    private val nowMillis: () -> Long,
    private val jitter: () -> Double,
    private val sleeper: suspend (Long) -> Unit,
): SelfPaymentSession {

    private val actionMutex = Mutex(); private val mutableState = MutableStateFlow<SelfPaymentState>(SelfPaymentState.None)
    private var retryJob: Job? = null

    private fun completeCheckout(record: SelfPaymentRecord) {
        val next = record.copy(
            phase = SelfPaymentPhase.FULFILLED, pendingConfirmIdempotencyKey = null, purchaseToken = null,
            pendingResendIdempotencyKey = null, retryAttempt = 0, nextAttemptAtEpochMillis = null,
            updatedAtEpochMillis = nowMillis()
        )
        // The retry timer and state change only after the fulfilled record is saved.
        if (save(next)) { retryJob?.cancel(); retryJob=null; mutableState.value=SelfPaymentState.Fulfilled(next.localId) }
    }

    private suspend fun handleBlockingStatus(record: SelfPaymentRecord, result: BackendPaymentResult) {
        if (!result.matchesBlockingCheckout(record)) {
            setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        val product = result.product ?: record.blockingProduct
        // A TMCELL campaign checkout that already went through continues as a regular status poll.
        if (record.provider == PaymentProvider.TMCELL && record.product.type == "campaign" && product == record.product &&
            result.kind in setOf(PaymentResultKind.PROCESSING, PaymentResultKind.PAID, PaymentResultKind.FULFILLED, PaymentResultKind.PRODUCT_ALREADY_OWNED)
        ) {
            // The blocking ids take precedence over the result's ids, and all blocking fields are
            // cleared.
            handleBackendResult(record.copy(
                phase = SelfPaymentPhase.POLLING_STATUS,
                orderId = record.blockingOrderId ?: result.orderId,
                transactionId = record.blockingTransactionId ?: result.transactionId,
                blockingOrderId = null, blockingTransactionId = null, pendingConfirmIdempotencyKey = null,
                pendingResendIdempotencyKey = null, blockingProduct = null
            ), result, RetryOperation.STATUS)
            return
        }
        val next = record.copy(
            lastResult = result.kind,
            retryAttempt = if (result.kind == record.lastResult) record.retryAttempt else 0,
            nextAttemptAtEpochMillis = null, updatedAtEpochMillis = nowMillis(), blockingProduct = product
        )
        // Branches are keyed by PaymentResultKind ordinals.
        when (result.kind.ordinal) {
            14, 19 -> close(next, PaymentResultKind.PRODUCT_PURCHASE_PENDING)
            0 -> setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            21, 23 -> close(next, PaymentResultKind.PRODUCT_PURCHASE_PENDING)
            1, 2, 20 -> scheduleRetry(next.copy(phase = SelfPaymentPhase.BLOCKING_PURCHASE_STATUS), RetryOperation.BLOCKING_STATUS, null)
            else -> close(next, result.kind)
        }
    }

    private suspend fun handleGatewayFailure(current: SelfPaymentRecord, result: PaymentGatewayResult.Failure, operation: RetryOperation) {
        when {
            // Checked before retryable, so an unauthenticated failure is never retried.
            result.code == ErrorCode.ERROR_CODE_UNAUTHENTICATED -> setRecoverable(current.localId, PaymentFailureReason.UNAUTHENTICATED)
            result.retryable -> scheduleRetry(current, operation, result.retryAfterSeconds)
            else -> setRecoverable(current.localId, PaymentFailureReason.BUSINESS_REJECTED)
        }
    }

    private suspend fun scheduleRetry(current: SelfPaymentRecord, operation: RetryOperation, serverRetryAfterSeconds: Long?) {
        val nextAttempt = current.retryAttempt.inc()
        // Attempts 0..11 read the backoff table; from attempt 12 on, the delay stays at 900 s.
        val base = if (current.retryAttempt < 12) FAST_BACKOFF_SECONDS[current.retryAttempt.coerceAtMost(FAST_BACKOFF_SECONDS.lastIndex)] else 900L
        // Waits the larger of the jittered backoff and the server's retry-after. The server value
        // is clamped to 0..86,400 s and the jitter to 0.75..1.25. Example: retryAttempt 2 gives 30
        // s, and jitter 1.1 gives 33,000 ms; a server value of 60 raises that to 60,000 ms.
        val delayMillis = maxOf((base * 1_000L * jitter().coerceIn(0.75, 1.25)).roundToLong(), serverRetryAfterSeconds?.coerceAtLeast(0)?.coerceAtMost(86_400)?.times(1_000) ?: 0L)
        val attemptedAt = nowMillis()
        val next = current.copy(retryAttempt = nextAttempt, nextAttemptAtEpochMillis = attemptedAt + delayMillis, updatedAtEpochMillis = attemptedAt)
        // If saving fails, no state is published and no timer is started.
        if (!save(next)) return
        mutableState.value = SelfPaymentState.Pending(next.localId, next.phase == SelfPaymentPhase.PAID_AWAITING_FULFILLMENT)
        // At most one retry timer is live; a new schedule replaces the old one.
        retryJob?.cancel()
        retryJob = scope.launch {
            sleeper(delayMillis)
            // The timer runs under actionMutex, so a retry never interleaves with another action
            // on the same session.
            actionMutex.withLock {
                val fresh = find(next.localId) ?: return@withLock
                // A changed create key, attempt count or due time means a newer schedule replaced
                // this one, so this timer does nothing.
                if (!isCurrentAccount(fresh)) setRecoverable(fresh.localId, PaymentFailureReason.ACCOUNT_CHANGED)
                else if (fresh.createIdempotencyKey != next.createIdempotencyKey || fresh.retryAttempt != next.retryAttempt || fresh.nextAttemptAtEpochMillis != next.nextAttemptAtEpochMillis) return@withLock
                else when (operation) {
                    RetryOperation.CREATE -> create(fresh)
                    RetryOperation.CONFIRM -> when (fresh.provider) {
                        PaymentProvider.GOOGLE_PLAY -> confirmGooglePlay(fresh)
                        PaymentProvider.TMCELL -> confirmTmcell(fresh)
                    }
                    RetryOperation.RESEND -> {
                        // Without a transaction id or resend key, the resend retry is dropped.
                        val tx = fresh.transactionId ?: return@withLock
                        val key = fresh.pendingResendIdempotencyKey ?: return@withLock
                        handleGatewayResult(fresh, backend.resendTmcell(tx, key, fresh.product), RetryOperation.RESEND)
                    }
                    RetryOperation.STATUS, RetryOperation.BLOCKING_STATUS -> pollStatus(fresh)
                }
            }
        }
    }

	companion object {
        /**
         * Has 12 entries, matching the attempt bound in scheduleRetry.
         */
        private val FAST_BACKOFF_SECONDS = longArrayOf(5, 15, 30, 60, 120, 180, 300, 300, 600, 600, 900, 900)
    }

    enum class RetryOperation { CREATE, CONFIRM, RESEND, STATUS, BLOCKING_STATUS }
}
