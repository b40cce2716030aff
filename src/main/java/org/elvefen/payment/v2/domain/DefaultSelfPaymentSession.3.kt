package org.elvefen.payment.v2.domain

import android.app.Activity
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.elvefen.payment.v2.data.SelfPaymentGateway
import org.elvefen.payment.v2.data.SelfPaymentPhase
import org.elvefen.payment.v2.data.SelfPaymentRecord

class DefaultSelfPaymentSession internal constructor(
    private val backend: SelfPaymentGateway,
    private val scope: CoroutineScope,
    private val recordStore: SelfPaymentRecordStore,
    private val billingLauncher: SelfGooglePlayBillingLauncher,
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val billingDispatcher: CoroutineDispatcher = Dispatchers.Main,
) : SelfPaymentSession {
    private val actionMutex = Mutex()
    private val mutableState: MutableStateFlow<SelfPaymentState>
    override val state: StateFlow<SelfPaymentState> get() = mutableState

    init {
        // If there is no active record, the session starts in SystemFailure with STORAGE_FAILED.
        val initial = recordStore.readActive()?.let { stateFor(it) } ?: SelfPaymentState.SystemFailure(PaymentFailureReason.STORAGE_FAILED)
        mutableState = MutableStateFlow(initial)
    }

    enum class RetryOperation {
        CREATE,
        CONFIRM,
        RESEND,
        STATUS,
        BLOCKING_STATUS,
    }

    override suspend fun launchGooglePlay(activity: Activity, canLaunch: () -> Boolean) {
        val localId = withContext(scope.coroutineContext + workDispatcher) { actionMutex.withLock {
            val record = currentRecord()
            if (record?.product?.supportsProvider(PaymentProvider.GOOGLE_PLAY) != true || record.phase != SelfPaymentPhase.READY_FOR_STORE ||
                !isCurrentAccount(record) || !save(record.copy(phase = SelfPaymentPhase.AWAITING_STORE, updatedAtEpochMillis = nowMillis()))
            ) return@withLock null
            mutableState.value = SelfPaymentState.AwaitingStore(record.localId)
            record.localId
        } } ?: return
        // Billing runs outside the mutex on billingDispatcher. The saved AWAITING_STORE phase
        // makes any concurrent launch return early.
        val launchResult = withContext(billingDispatcher) { billingLauncher.launch(activity, localId, canLaunch) }
        withContext(scope.coroutineContext + workDispatcher) { handleLaunchResult(localId, launchResult) }
    }

    override suspend fun submitOtp(code: String) {
        withContext(scope.coroutineContext + workDispatcher) { actionMutex.withLock {
            val record = currentRecord()
            if (record?.provider != PaymentProvider.TMCELL || record.phase != SelfPaymentPhase.OTP_REQUIRED) return@withLock
            if (!isCurrentAccount(record)) { setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED); return@withLock }
            // These cases return silently with no state change: a pending resend, a scheduled
            // retry, an earlier invalid-OTP result, zero attempts left, or a code that fails
            // OTP_PATTERN.
            if (record.pendingResendIdempotencyKey != null || record.nextAttemptAtEpochMillis != null ||
                record.lastResult in INVALID_OTP_RESULTS || record.otpPolicy.attemptsLeft == 0 || !code.matches(OTP_PATTERN)
            ) return@withLock
            confirmTmcell(record.copy(otpCode = code))
        } }
    }

    override suspend fun resendOtp() {
        withContext(scope.coroutineContext + workDispatcher) { actionMutex.withLock {
            val record = currentRecord() ?: return@withLock
            // The account check comes before the provider and phase checks, so an active record
            // from another account is marked recoverable even when it is not a TMCELL OTP step.
            if (!isCurrentAccount(record)) { setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED); return@withLock }
            if (record.provider != PaymentProvider.TMCELL || record.phase != SelfPaymentPhase.OTP_REQUIRED ||
                (record.nextAttemptAtEpochMillis != null && nowMillis() < record.nextAttemptAtEpochMillis) ||
                record.lastResult == PaymentResultKind.OTP_RESEND_EXHAUSTED || record.otpPolicy.resendsLeft?.let { it <= 0 } == true ||
                (record.otpResendAvailableAtEpochMillis != null && nowMillis() < record.otpResendAvailableAtEpochMillis)
            ) return@withLock
            resendTmcell(record)
        } }
    }

    private suspend fun resendTmcell(record: SelfPaymentRecord) {
        if (!isCurrentAccount(record)) { setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED); return }
        // Without a transaction id, nothing is saved or sent.
        val transactionId = record.transactionId ?: return
        // Reusing a stored resend key means a repeat after an interrupted call sends the same
        // idempotency key to the backend instead of a fresh one.
        val resendKey = record.pendingResendIdempotencyKey ?: idGenerator()
        val updated = record.copy(pendingResendIdempotencyKey = resendKey, updatedAtEpochMillis = nowMillis())
        // The key is persisted before the network call; if saving fails, nothing is sent and the
        // state is left unchanged.
        if (!save(updated)) return
        mutableState.value = SelfPaymentState.Pending(record.localId, false)
        val result = backend.resendTmcell(transactionId, resendKey, record.product)
        handleGatewayResult(updated, result, RetryOperation.RESEND)
    }
}
