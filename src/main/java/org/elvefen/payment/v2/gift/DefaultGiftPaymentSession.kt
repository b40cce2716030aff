/*
 * Drives one gift checkout for a single draft through the backend and then either Google Play or
 * the TMCELL OTP flow, as a state machine over GiftPaymentRecord phases kept in the store. Public
 * entry points take the mutex, read the journal, check that the payer is still the signed-in
 * account, then call private steps that save the next record before publishing a state or calling
 * out. Backend replies pass through handleResult into handleFailure or handleBackendResult, which
 * choose the next phase. Retries and persisted waits go through scheduleRetry and schedule, which
 * keep a single retryJob.
 */
package org.elvefen.payment.v2.gift

import android.app.Activity
import clientapi.common.v1.ErrorCode
import java.util.UUID
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.elvefen.payment.v2.data.PaymentGatewayResult
import org.elvefen.payment.v2.data.PaymentProofOwnership
import org.elvefen.payment.v2.data.SelfGooglePlayBillingGateway
import org.elvefen.payment.v2.data.SelfGooglePlayFailure
import org.elvefen.payment.v2.data.SelfGooglePlayPrepareResult
import org.elvefen.payment.v2.data.SelfGooglePlayPurchase
import org.elvefen.payment.v2.data.SelfGooglePlayPurchaseState
import org.elvefen.payment.v2.data.SelfGooglePlayQueryResult
import org.elvefen.payment.v2.data.SelfGooglePlayUpdate
import org.elvefen.payment.v2.domain.BackendPaymentResult
import org.elvefen.payment.v2.domain.OtpPolicy
import org.elvefen.payment.v2.domain.PaymentFailureReason
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentResultKind
import org.elvefen.payment.v2.domain.StoreProductType

/**
 * One gift checkout (one draft). Every step is written to the journal before the backend or the
 * store is called, so a restart resumes the same intent with the same idempotency keys.
 */
internal class DefaultGiftPaymentSession(
    private val draft: GiftPaymentDraft,
    private val store: GiftPaymentStore,
    private val backend: GiftPaymentGateway,
    internal val googlePlay: SelfGooglePlayBillingGateway,
    private val currentAccountId: () -> String?,
    private val scope: CoroutineScope,
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
    internal val nowMillis: () -> Long = SystemClock,
    private val jitter: () -> Double = { 0.8 + Math.random() * 0.4 },
    private val sleeper: suspend (Long) -> Unit = { delay(it) },
    private val workDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val billingDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val proofOwnership: PaymentProofOwnership,
) : GiftPaymentSession {

    // Tells a scheduled retry which step to repeat; CONFIRM then chooses Google Play or TMCELL by
    // the draft's provider.
    enum class RetryOperation { CREATE, CONFIRM, RESEND, STATUS }

    // Serializes every action that reads and changes the journal.
    internal val mutex = Mutex()
    // Starts as Idle. Every other state carries the localId that currentRecord uses to find the
    // record in the journal again, so the state and the journal must stay in step.
    private val mutableState = MutableStateFlow<GiftPaymentState>(GiftPaymentState.Idle)
    override val state: StateFlow<GiftPaymentState> = mutableState.asStateFlow()
    // Each call to schedule cancels and replaces this job, and the terminal transitions cancel and
    // clear it.
    private var retryJob: Job? = null

    // Resumes the open intent of this draft; otherwise a new record is saved, then created.
    override suspend fun start(): Unit = withContext(scope.coroutineContext + workDispatcher) {
        mutex.withLock {
            // A draft made for another account is never resumed or created. The state becomes
            // Recoverable with no localId.
            if (draft.payerAccountId != currentAccountId()) {
                recoverable(null, PaymentFailureReason.ACCOUNT_CHANGED)
                return@withLock
            }
            // null means the journal could not be read, and recordsOrRecoverable has already
            // published Recoverable.
            val records = recordsOrRecoverable() ?: return@withLock
            val active = records.activeRecord()
            if (active != null) {
                resume(active)
                return@withLock
            }
            val now = nowMillis()
            // The record gets two separate ids. localId keys the record in the store, and
            // createIdempotencyKey is sent with every create of this record, so a repeated create
            // carries the same key.
            val record = GiftPaymentRecord(
                localId = idGenerator(),
                draft = draft,
                createIdempotencyKey = idGenerator(),
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
            )
            // The record is saved before the backend is called, and if the save fails nothing is
            // sent.
            if (save(record)) create(record)
        }
    }

    // Shows the open intent, else the latest finished one, else Idle; nothing new is created.
    override suspend fun restore(): Unit = withContext(scope.coroutineContext + workDispatcher) {
        mutex.withLock {
            if (draft.payerAccountId != currentAccountId()) {
                recoverable(null, PaymentFailureReason.ACCOUNT_CHANGED)
                return@withLock
            }
            val records = recordsOrRecoverable() ?: return@withLock
            val record = records.activeRecord()
                ?: records.filter { it.matches(draft) && it.phase in TERMINAL_PHASES }.maxByOrNull { it.updatedAtEpochMillis }
            if (record != null) resume(record) else mutableState.value = GiftPaymentState.Idle
        }
    }

    // Called at app start: picks up this checkout's open record for the signed-in account.
    suspend fun resumeForCurrentAccount(): Unit = withContext(scope.coroutineContext + workDispatcher) {
        mutex.withLock {
            // When nobody is signed in, nothing happens and the state stays as it was.
            val accountId = currentAccountId() ?: return@withLock
            val records = recordsOrRecoverable() ?: return@withLock
            records
                .filter { it.draft.payerAccountId == accountId && it.phase !in TERMINAL_PHASES }
                .maxByOrNull { it.updatedAtEpochMillis }
                ?.let { resume(it) }
        }
    }

    override suspend fun submitOtp(code: String) {
        withContext(scope.coroutineContext + workDispatcher) {
            mutex.withLock {
                val record = currentRecord() ?: return@withLock
                // A code is accepted only for a TMCELL record in OTP_REQUIRED; in any other case
                // the call does nothing.
                if (record.draft.provider != PaymentProvider.TMCELL || record.phase != GiftPaymentPhase.OTP_REQUIRED) return@withLock
                if (!isCurrentAccount(record)) {
                    recoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
                    return@withLock
                }
                // No code is sent while a resend is in flight, after the attempts ran out or
                // when it is not five digits.
                if (record.pendingResendIdempotencyKey != null || record.otpPolicy.attemptsLeft == 0 ||
                    record.lastError in CLOSED_OTP_ERRORS || !code.matches(OTP_PATTERN)
                ) return@withLock
                // Reaching here means the code is exactly five digits, such as "04821"; "4821"
                // would have returned above with no change of state.
                confirmTmcell(record.copy(pendingOtpCode = code))
            }
        }
    }

    override suspend fun resendOtp() {
        withContext(scope.coroutineContext + workDispatcher) {
            mutex.withLock {
                val record = currentRecord() ?: return@withLock
                if (!isCurrentAccount(record)) {
                    recoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
                    return@withLock
                }
                val resendAt = record.otpResendAvailableAtEpochMillis
                // A resend is refused when resendsLeft is 0 or less, while null allows it. It is
                // also refused before the stored resend time: with resendAt 50_000 and now 40_000,
                // nothing happens.
                if (record.draft.provider != PaymentProvider.TMCELL || record.phase != GiftPaymentPhase.OTP_REQUIRED ||
                    record.otpPolicy.resendsLeft?.let { it <= 0 } == true ||
                    (resendAt != null && nowMillis() < resendAt)
                ) return@withLock
                resendTmcell(record)
            }
        }
    }

    override suspend fun launchGooglePlay(activity: Activity, canLaunch: () -> Boolean) {
        // The phase is saved as AWAITING_STORE before the sheet opens. If any check or the save
        // fails, the block returns null and nothing is launched.
        val localId = withContext(scope.coroutineContext + workDispatcher) {
            mutex.withLock {
                val record = currentRecord()
                if (record == null || record.draft.provider != PaymentProvider.GOOGLE_PLAY ||
                    record.phase != GiftPaymentPhase.READY_FOR_STORE || !isCurrentAccount(record) ||
                    !save(record.copy(phase = GiftPaymentPhase.AWAITING_STORE, updatedAtEpochMillis = nowMillis()))
                ) return@withLock null
                mutableState.value = GiftPaymentState.AwaitingStore(record.localId)
                // The localId is carried out of the lock and used for the rest of the call.
                record.localId
            }
        } ?: return
        // The store sheet is opened outside the lock; the saved AWAITING_STORE phase stops a
        // second launch.
        val result = withContext(billingDispatcher) { launchGooglePlayOrFail(activity, canLaunch, localId) }
        // The outcome is handed on with the localId captured under the lock, back on the work
        // dispatcher.
        withContext(scope.coroutineContext + workDispatcher) { applyGooglePlayResult(localId, result) }
    }

    // A TMCELL gift whose provider is out of service may continue through Google Play.
    override suspend fun selectGooglePlayFallback(): Boolean = withContext(scope.coroutineContext + workDispatcher) {
        mutex.withLock {
            val record = currentRecord() ?: return@withLock false
            if (!isCurrentAccount(record) || record.draft.provider != PaymentProvider.TMCELL ||
                record.phase != GiftPaymentPhase.PROVIDER_UNAVAILABLE
            ) return@withLock false
            // The due time is cleared and the timer cancelled, so a pending TMCELL retry cannot
            // run after the switch. A timer that fires anyway finds a changed
            // nextAttemptAtEpochMillis and does nothing.
            val selected = record.copy(
                phase = GiftPaymentPhase.FALLBACK_SELECTED,
                nextAttemptAtEpochMillis = null,
                updatedAtEpochMillis = nowMillis(),
            )
            if (!save(selected)) return@withLock false
            retryJob?.cancel()
            retryJob = null
            mutableState.value = GiftPaymentState.Redirected(record.localId)
            true
        }
    }

    override suspend fun retry() {
        withContext(scope.coroutineContext + workDispatcher) {
            mutex.withLock {
                val record = currentRecord()
                // resume repeats whatever step the record's phase calls for, after honouring any
                // stored wait. When the state is Idle, nothing happens.
                if (record != null) resume(record)
            }
        }
    }

    override fun dismissTerminal() {
        // The snapshot is taken on the caller's thread before launching, so the check inside the
        // lock compares against what the user saw.
        val snapshot = mutableState.value
        scope.launch(workDispatcher) {
            mutex.withLock {
                // A dismiss that arrives after the state moved on does nothing.
                if (mutableState.value != snapshot) return@launch
                val record = currentRecord() ?: return@launch
                // A chosen fallback is kept so the Google Play checkout can find it.
                if (record.phase !in TERMINAL_PHASES || record.phase == GiftPaymentPhase.FALLBACK_SELECTED) return@launch
                try {
                    // Once the record is removed, restore finds no record for it and can fall back
                    // to Idle.
                    store.remove(record.localId)
                } catch (e: Exception) {
                    recoverable(record.localId, PaymentFailureReason.JOURNAL_UNAVAILABLE)
                    return@launch
                }
                mutableState.value = GiftPaymentState.Idle
            }
        }
    }

    suspend fun onGooglePlayUpdate(update: SelfGooglePlayUpdate): Unit =
        withContext(scope.coroutineContext + workDispatcher) {
            mutex.withLock {
                // Cancel, already-owned and failure updates act only on a record still in
                // AWAITING_STORE, so a late update for a record that has moved on is ignored. A
                // cancel returns to the prepared store step so the user can launch again, and a
                // failure without a localId is dropped.
                when (update) {
                    is SelfGooglePlayUpdate.Purchases -> matchPurchases(update.purchases)
                    is SelfGooglePlayUpdate.UserCancelled -> find(update.localId)
                        ?.takeIf { isCurrentAccount(it) && it.phase == GiftPaymentPhase.AWAITING_STORE }
                        ?.let { prepareStore(it) }
                    is SelfGooglePlayUpdate.ItemAlreadyOwned -> find(update.localId)
                        ?.takeIf { isCurrentAccount(it) && it.phase == GiftPaymentPhase.AWAITING_STORE }
                        ?.let { recoverStorePurchase(it) }
                    is SelfGooglePlayUpdate.Failure -> update.localId
                        ?.let(::find)
                        ?.takeIf { isCurrentAccount(it) && it.phase == GiftPaymentPhase.AWAITING_STORE }
                        ?.let { recoverable(it.localId, toFailure(update.reason)) }
                }
            }
        }

    private suspend fun resume(record: GiftPaymentRecord) {
        if (!isCurrentAccount(record)) {
            recoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
        // A persisted wait is honoured before the step is repeated.
        val wait = record.nextAttemptAtEpochMillis?.let { (it - nowMillis()).coerceAtLeast(0L) }
        if (wait != null && wait > 0L) {
            schedule(record, wait) { resume(it) }
            return
        }
        // Each phase maps to the step that continues it; the terminal phases only publish their
        // state.
        when (record.phase) {
            GiftPaymentPhase.CREATING -> create(record)
            GiftPaymentPhase.READY_FOR_STORE -> prepareStore(record)
            GiftPaymentPhase.AWAITING_STORE,
            GiftPaymentPhase.STORE_PENDING -> recoverStorePurchase(record)
            GiftPaymentPhase.CONFIRMING -> when (record.draft.provider) {
                PaymentProvider.GOOGLE_PLAY -> confirmGooglePlay(record)
                // A saved code means the confirm was interrupted, so it is sent again; without a
                // code, the backend status is polled.
                PaymentProvider.TMCELL -> if (record.pendingOtpCode != null) confirmTmcell(record) else pollStatus(record)
            }
            GiftPaymentPhase.OTP_REQUIRED ->
                if (record.pendingResendIdempotencyKey != null) resendTmcell(record) else showOtp(record)
            GiftPaymentPhase.POLLING_STATUS,
            GiftPaymentPhase.PAID_AWAITING_DELIVERY -> pollStatus(record)
            GiftPaymentPhase.DELIVERED -> mutableState.value = GiftPaymentState.Delivered(
                record.localId,
                record.lastStatus == GiftIntentStatusKind.READY_TO_ACTIVATE,
            )
            GiftPaymentPhase.CLOSED -> mutableState.value = closedState(record)
            GiftPaymentPhase.PROVIDER_UNAVAILABLE -> mutableState.value = GiftPaymentState.Closed(
                record.localId,
                record.lastStatus,
                record.lastError,
                canUseGooglePlay = true,
            )
            GiftPaymentPhase.FALLBACK_SELECTED -> mutableState.value = GiftPaymentState.Redirected(record.localId)
            // A record in REQUIRES_RECOVERY is reported as INVALID_RESPONSE every time it is
            // resumed.
            GiftPaymentPhase.REQUIRES_RECOVERY -> recoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
        }
    }

    private suspend fun create(record: GiftPaymentRecord) {
        // Clearing nextAttemptAtEpochMillis makes any timer set for an earlier attempt stop at its
        // check in schedule.
        val creating = record.copy(phase = GiftPaymentPhase.CREATING, nextAttemptAtEpochMillis = null, updatedAtEpochMillis = nowMillis())
        if (!save(creating)) return
        mutableState.value = GiftPaymentState.Creating(record.localId)
        // handleResult receives the saved creating copy rather than the input, so later steps
        // build on what is in the journal.
        handleResult(creating, backend.create(record.draft, record.createIdempotencyKey), RetryOperation.CREATE)
    }

    internal suspend fun prepareStore(record: GiftPaymentRecord) {
        // The store context only comes from a backend reply; without it nothing can be bought.
        val context = record.googlePlayContext
        if (context == null) {
            recoverable(record.localId, PaymentFailureReason.INVALID_STORE_CONTEXT)
            return
        }
        // READY_FOR_STORE is saved before prepare, so a restart resumes here, and launchGooglePlay
        // accepts only this phase.
        if (!save(record.copy(phase = GiftPaymentPhase.READY_FOR_STORE, updatedAtEpochMillis = nowMillis()))) return
        // Gifts are bought once; they never renew.
        when (val result = googlePlay.prepare(record.localId, context, StoreProductType.ONE_TIME)) {
            is SelfGooglePlayPrepareResult.Ready ->
                mutableState.value = GiftPaymentState.StoreReady(record.localId, result.localizedPrice)
            is SelfGooglePlayPrepareResult.Failure -> recoverable(record.localId, toFailure(result.reason))
        }
    }

    // Asks the store for purchases it already holds; when none belongs to this gift the backend
    // status is polled instead.
    internal suspend fun recoverStorePurchase(record: GiftPaymentRecord) {
        // A query failure becomes Recoverable. A successful query with no matching purchase falls
        // back to polling, which needs an intentId.
        when (val result = googlePlay.queryPurchases()) {
            is SelfGooglePlayQueryResult.Failure -> recoverable(record.localId, toFailure(result.reason))
            is SelfGooglePlayQueryResult.Success -> if (!matchPurchases(result.purchases)) pollStatus(record)
        }
    }

    private suspend fun matchPurchases(purchases: List<SelfGooglePlayPurchase>): Boolean {
        // Every open Google Play record of the signed-in account is checked, not only this
        // session's draft, so one store query can advance several records.
        val accountId = currentAccountId() ?: return false
        val matches = (recordsOrRecoverable() ?: emptyList())
            .filter {
                it.draft.payerAccountId == accountId &&
                    it.draft.provider == PaymentProvider.GOOGLE_PLAY &&
                    it.phase !in TERMINAL_PHASES
            }
            .mapNotNull { record ->
                val context = record.googlePlayContext ?: return@mapNotNull null
                purchases
                    .filter {
                        context.productId in it.products &&
                            it.obfuscatedAccountId == context.obfuscatedAccountId &&
                            it.obfuscatedProfileId == context.obfuscatedProfileId
                    }
                    .maxByOrNull(SelfGooglePlayPurchase::purchaseTimeEpochMillis)
                    ?.let { record to it }
            }
        matches.forEach { (record, purchase) ->
            if (!proofOwnership.belongsTo(record.localId, purchase)) {
                recoverable(record.localId, PaymentFailureReason.INVALID_STORE_CONTEXT)
                return@forEach
            }
            when (purchase.state) {
                // A pending purchase is only recorded and shown as Pending. No confirm is sent
                // until a later update or query reports it as purchased.
                SelfGooglePlayPurchaseState.PENDING -> {
                    val pending = record.copy(phase = GiftPaymentPhase.STORE_PENDING, updatedAtEpochMillis = nowMillis())
                    if (save(pending)) mutableState.value = GiftPaymentState.Pending(pending.localId, false)
                }
                SelfGooglePlayPurchaseState.PURCHASED ->
                    if (purchase.purchaseToken.isBlank()) {
                        recoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
                    } else {
                        val confirming = record.copy(
                            phase = GiftPaymentPhase.CONFIRMING,
                            purchaseToken = purchase.purchaseToken,
                            updatedAtEpochMillis = nowMillis(),
                        )
                        // The token is saved before confirmGooglePlay runs, so an interrupted
                        // confirm can be repeated from the journal.
                        if (save(confirming)) confirmGooglePlay(confirming)
                    }
                SelfGooglePlayPurchaseState.UNSPECIFIED -> recoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            }
        }
        // Returns true when any record matched a purchase, whatever then happened to it; false
        // makes recoverStorePurchase poll instead.
        return matches.isNotEmpty()
    }

    private suspend fun confirmGooglePlay(record: GiftPaymentRecord) {
        val intentId = record.intentId
        val purchaseToken = record.purchaseToken
        // Both values must already be in the record; if either is missing, the record goes to
        // Recoverable and nothing is sent.
        if (intentId == null || purchaseToken == null) {
            recoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        val confirming = record.copy(phase = GiftPaymentPhase.CONFIRMING, updatedAtEpochMillis = nowMillis())
        if (!save(confirming)) return
        mutableState.value = GiftPaymentState.Pending(record.localId, false)
        handleResult(confirming, backend.confirmGooglePlay(intentId, purchaseToken, record.draft), RetryOperation.CONFIRM)
    }

    private suspend fun confirmTmcell(record: GiftPaymentRecord) {
        val intentId = record.intentId
        val otpCode = record.pendingOtpCode
        // The code is checked again here because resume may pass a code read back from the
        // journal.
        if (intentId == null || otpCode == null || !otpCode.matches(OTP_PATTERN)) {
            recoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        // The code is saved with the CONFIRMING phase, so an interrupted confirm is repeated
        // with the same code.
        val confirming = record.copy(phase = GiftPaymentPhase.CONFIRMING, updatedAtEpochMillis = nowMillis())
        if (!save(confirming)) return
        mutableState.value = GiftPaymentState.Pending(record.localId, false)
        handleResult(confirming, backend.confirmTmcell(intentId, otpCode, record.draft), RetryOperation.CONFIRM)
    }

    private suspend fun pollStatus(record: GiftPaymentRecord) {
        val intentId = record.intentId
        if (intentId == null) {
            recoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        // The second Pending value is true only in PAID_AWAITING_DELIVERY.
        mutableState.value = GiftPaymentState.Pending(record.localId, record.phase == GiftPaymentPhase.PAID_AWAITING_DELIVERY)
        // Polling saves nothing itself; handleBackendResult saves whatever phase it chooses.
        handleResult(record, backend.status(intentId, record.draft), RetryOperation.STATUS)
    }

    private suspend fun resendTmcell(record: GiftPaymentRecord) {
        // A resend needs the transaction id returned by an earlier backend reply.
        val transactionId = record.transactionId
        if (transactionId == null) {
            recoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        // The key is stored before the call, so a repeat after an interruption reuses it.
        val key = record.pendingResendIdempotencyKey ?: idGenerator()
        val resending = record.copy(pendingResendIdempotencyKey = key, updatedAtEpochMillis = nowMillis())
        if (!save(resending)) return
        mutableState.value = GiftPaymentState.Pending(record.localId, false)
        // Failures share handleFailure under the RESEND operation. A success goes to handleResend,
        // which reads only the reply's kind and OTP policy.
        when (val result = backend.resendTmcell(transactionId, key)) {
            is PaymentGatewayResult.Failure -> handleFailure(resending, result, RetryOperation.RESEND)
            is PaymentGatewayResult.Success -> handleResend(resending, result.value)
        }
    }

    private fun handleResend(record: GiftPaymentRecord, result: BackendPaymentResult) {
        // The account is checked again because the resend call was suspended before this point.
        if (!isCurrentAccount(record)) {
            recoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
        val policy = result.otpPolicy
        // A positive retry-after is capped at MAX_SERVER_RETRY_SECONDS, while zero or a negative
        // value gives null and keeps the stored resend time. For example, 60 with now at 1_000_000
        // gives a resend time of 1_060_000.
        val retryAfter = policy.retryAfterSeconds.takeIf { it > 0L }?.coerceAtMost(MAX_SERVER_RETRY_SECONDS)
        val next = when (result.kind) {
            PaymentResultKind.OTP_SENT -> record.copy(
                otpPolicy = policy.mergeMissingFrom(record.otpPolicy).copy(attemptsLeft = policy.attemptsLeft),
                lastError = GiftErrorKind.NONE,
            )
            PaymentResultKind.OTP_RESEND_TOO_SOON -> record.copy(otpPolicy = policy.mergeMissingFrom(record.otpPolicy))
            // Setting resendsLeft to 0 makes resendOtp refuse further calls.
            PaymentResultKind.OTP_RESEND_EXHAUSTED -> record.copy(otpPolicy = record.otpPolicy.copy(resendsLeft = 0))
            else -> {
                recoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
                return
            }
        }.copy(
            pendingResendIdempotencyKey = null,
            otpResendAvailableAtEpochMillis = retryAfter?.let { nowMillis() + it * 1_000L } ?: record.otpResendAvailableAtEpochMillis,
            retryAttempt = 0,
            nextAttemptAtEpochMillis = null,
            updatedAtEpochMillis = nowMillis(),
        )
        // Every kind handled here clears the resend key, the retry count and any wait before the
        // OTP screen is shown again.
        if (save(next)) showOtp(next)
    }

    private suspend fun handleResult(
        record: GiftPaymentRecord,
        result: PaymentGatewayResult<GiftBackendResult>,
        operation: RetryOperation,
    ) {
        // The account may have changed while the call was suspended.
        if (!isCurrentAccount(record)) {
            recoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
        when (result) {
            is PaymentGatewayResult.Failure -> handleFailure(record, result, operation)
            is PaymentGatewayResult.Success -> handleBackendResult(record, result.value, operation)
        }
    }

    private suspend fun handleFailure(record: GiftPaymentRecord, result: PaymentGatewayResult.Failure, operation: RetryOperation) {
        when {
            // Unauthenticated is checked before retryable, so it is never retried even when marked
            // retryable.
            result.code == ErrorCode.ERROR_CODE_UNAUTHENTICATED -> recoverable(record.localId, PaymentFailureReason.UNAUTHENTICATED)
            // A retryable failure keeps the phase and schedules the same operation. Any other
            // failure is reported as BUSINESS_REJECTED without changing the journal.
            result.retryable -> scheduleRetry(record, operation, result.retryAfterSeconds)
            else -> recoverable(record.localId, PaymentFailureReason.BUSINESS_REJECTED)
        }
    }

    private suspend fun handleBackendResult(record: GiftPaymentRecord, result: GiftBackendResult, operation: RetryOperation) {
        // A reply about another intent is never applied to this record.
        if (result.status == GiftIntentStatusKind.INVALID_RESPONSE ||
            (record.intentId != null && result.intentId != null && record.intentId != result.intentId)
        ) {
            recoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        // Values the reply leaves out keep their stored ones.
        val merged = record.copy(
            intentId = result.intentId ?: record.intentId,
            transactionId = result.transactionId ?: record.transactionId,
            googlePlayContext = result.googlePlayContext ?: record.googlePlayContext,
            amount = result.amount ?: record.amount,
            otpPolicy = result.otpPolicy.mergeMissingFrom(record.otpPolicy),
            lastStatus = result.status,
            lastError = result.error,
            retryAttempt = if (operation == RetryOperation.STATUS && result.status == record.lastStatus) record.retryAttempt else 0,
            nextAttemptAtEpochMillis = null,
            updatedAtEpochMillis = nowMillis(),
        )
        // retryAttempt keeps growing only while status polls return the same status. A new status,
        // or any other operation, resets it, so the backoff starts again at the first step.
        when (result.status) {
            GiftIntentStatusKind.AWAITING_PAYMENT -> awaitPayment(merged, operation)
            // Both pending and paid keep polling with backoff, and the code is removed from the
            // stored record.
            GiftIntentStatusKind.PAYMENT_PENDING ->
                scheduleRetry(merged.copy(phase = GiftPaymentPhase.POLLING_STATUS, pendingOtpCode = null), RetryOperation.STATUS, null)
            GiftIntentStatusKind.PAID ->
                scheduleRetry(merged.copy(phase = GiftPaymentPhase.PAID_AWAITING_DELIVERY, pendingOtpCode = null), RetryOperation.STATUS, null)
            GiftIntentStatusKind.FULFILLED,
            GiftIntentStatusKind.READY_TO_ACTIVATE -> {
                // Delivery clears the code, the token and the resend key. The record stays in the
                // store as DELIVERED until dismissTerminal removes it.
                val delivered = merged.copy(
                    phase = GiftPaymentPhase.DELIVERED,
                    pendingOtpCode = null,
                    purchaseToken = null,
                    pendingResendIdempotencyKey = null,
                )
                if (save(delivered)) {
                    retryJob?.cancel()
                    retryJob = null
                    mutableState.value = GiftPaymentState.Delivered(
                        delivered.localId,
                        result.status == GiftIntentStatusKind.READY_TO_ACTIVATE,
                    )
                }
            }
            GiftIntentStatusKind.FAILED,
            GiftIntentStatusKind.EXPIRED,
            GiftIntentStatusKind.REFUNDED,
            GiftIntentStatusKind.REFUND_REVERSED -> close(merged, operation)
            GiftIntentStatusKind.INVALID_RESPONSE -> recoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
        }
    }

    private suspend fun awaitPayment(record: GiftPaymentRecord, operation: RetryOperation) {
        when (record.draft.provider) {
            // With no token, the store is prepared for a first purchase; with a token, the proof
            // is kept and the state becomes Recoverable.
            PaymentProvider.GOOGLE_PLAY ->
                // A purchase already made is confirmed again rather than bought twice.
                if (record.purchaseToken.isNullOrBlank()) prepareStore(record.copy(phase = GiftPaymentPhase.READY_FOR_STORE))
                else retainGoogleProof(record)
            PaymentProvider.TMCELL -> {
                // The OTP screen needs the transaction, the amount and the code limits.
                if (record.transactionId == null || record.amount == null ||
                    record.otpPolicy.expiresAtEpochSeconds == null || record.otpPolicy.maxAttempts == null
                ) {
                    recoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
                    return
                }
                // After a RESEND reply the resend key is dropped because that resend has
                // completed. After other operations a stored key is kept, so resume repeats the
                // resend.
                val otp = record.copy(
                    phase = GiftPaymentPhase.OTP_REQUIRED,
                    pendingOtpCode = null,
                    pendingResendIdempotencyKey = if (operation == RetryOperation.RESEND) null else record.pendingResendIdempotencyKey,
                )
                if (save(otp)) showOtp(otp)
            }
        }
    }

    private fun close(record: GiftPaymentRecord, operation: RetryOperation) {
        // A Google Play purchase already paid is kept until the backend accepts it.
        if (!record.purchaseToken.isNullOrBlank()) {
            retainGoogleProof(record)
            return
        }
        // Only a fresh TMCELL create that the provider refused may move to Google Play.
        val providerUnavailable = operation == RetryOperation.CREATE &&
            record.draft.provider == PaymentProvider.TMCELL &&
            record.lastError == GiftErrorKind.PROVIDER_UNAVAILABLE &&
            record.transactionId == null
        // For example, a TMCELL create closed with PROVIDER_UNAVAILABLE and no transactionId
        // becomes PROVIDER_UNAVAILABLE and offers Google Play. The same error after a transaction
        // exists closes normally.
        val closed = record.copy(
            phase = if (providerUnavailable) GiftPaymentPhase.PROVIDER_UNAVAILABLE else GiftPaymentPhase.CLOSED,
            pendingOtpCode = null,
            pendingResendIdempotencyKey = null,
        )
        // The timer is cancelled only once the closed record has been saved.
        if (save(closed)) {
            retryJob?.cancel()
            retryJob = null
            mutableState.value = if (providerUnavailable) {
                GiftPaymentState.Closed(closed.localId, closed.lastStatus, closed.lastError, canUseGooglePlay = true)
            } else {
                closedState(closed)
            }
        }
    }

    private fun retainGoogleProof(record: GiftPaymentRecord) {
        // CONFIRMING is not terminal, so resume and matchPurchases still find the record, while
        // the state shows BUSINESS_REJECTED.
        val retained = record.copy(phase = GiftPaymentPhase.CONFIRMING, updatedAtEpochMillis = nowMillis())
        if (save(retained)) recoverable(retained.localId, PaymentFailureReason.BUSINESS_REJECTED)
    }

    private fun closedState(record: GiftPaymentRecord): GiftPaymentState =
        if (record.lastError == GiftErrorKind.PRODUCT_ALREADY_OWNED) {
            GiftPaymentState.AlreadyOwned(record.localId)
        } else {
            GiftPaymentState.Closed(record.localId, record.lastStatus, record.lastError)
        }

    // The OTP screen is built only from the record, so everything it shows must be saved first.
    private fun showOtp(record: GiftPaymentRecord) {
        mutableState.value = GiftPaymentState.OtpRequired(
            localId = record.localId,
            amount = record.amount,
            policy = record.otpPolicy,
            resendAvailableAtEpochMillis = record.otpResendAvailableAtEpochMillis,
            error = record.lastError,
        )
    }

    private suspend fun scheduleRetry(record: GiftPaymentRecord, operation: RetryOperation, serverRetryAfterSeconds: Long?) {
        // retryAttempt indexes the fast table, and from the 13th attempt on each wait is
        // SLOW_RETRY_SECONDS. For example, attempt 2 gives a 30 s base, times a jitter clamped to
        // 0.75–1.25, so 22.5 to 37.5 s. A server value of 60 s raises the wait to 60 s.
        val base = FAST_BACKOFF_SECONDS.getOrElse(record.retryAttempt) { SLOW_RETRY_SECONDS }
        val delayMillis = maxOf(
            (base * 1_000L * jitter().coerceIn(0.75, 1.25)).roundToLong(),
            (serverRetryAfterSeconds?.coerceIn(0L, MAX_SERVER_RETRY_SECONDS) ?: 0L) * 1_000L,
        )
        val now = nowMillis()
        // The raised count and the due time are saved before the timer starts, so after a restart
        // resume waits out the same time.
        val next = record.copy(retryAttempt = record.retryAttempt + 1, nextAttemptAtEpochMillis = now + delayMillis, updatedAtEpochMillis = now)
        if (!save(next)) return
        mutableState.value = GiftPaymentState.Pending(next.localId, next.phase == GiftPaymentPhase.PAID_AWAITING_DELIVERY)
        // The timer repeats the operation on the record read back from the journal when it fires.
        schedule(next, delayMillis) { fresh ->
            when (operation) {
                RetryOperation.CREATE -> create(fresh)
                RetryOperation.CONFIRM -> when (fresh.draft.provider) {
                    PaymentProvider.GOOGLE_PLAY -> confirmGooglePlay(fresh)
                    PaymentProvider.TMCELL -> confirmTmcell(fresh)
                }
                RetryOperation.RESEND -> resendTmcell(fresh)
                RetryOperation.STATUS -> pollStatus(fresh)
            }
        }
    }

    // One timer at a time. It acts only if the stored record is still the one it was set for.
    private fun schedule(record: GiftPaymentRecord, waitMillis: Long, action: suspend (GiftPaymentRecord) -> Unit) {
        // Only one timer runs at a time; a new one replaces any earlier timer, whichever record
        // that was for.
        retryJob?.cancel()
        // The timer runs in scope rather than in the calling coroutine, so it outlives the call
        // that set it.
        retryJob = scope.launch {
            // The sleep runs outside the lock, so other actions can proceed during the wait.
            sleeper(waitMillis)
            mutex.withLock {
                val fresh = find(record.localId) ?: return@withLock
                if (fresh.createIdempotencyKey != record.createIdempotencyKey ||
                    fresh.nextAttemptAtEpochMillis != record.nextAttemptAtEpochMillis
                ) return@withLock
                if (!isCurrentAccount(fresh)) {
                    recoverable(fresh.localId, PaymentFailureReason.ACCOUNT_CHANGED)
                    return@withLock
                }
                // The copy passed on has no due time, so a step that goes through resume does not
                // wait again.
                action(fresh.copy(nextAttemptAtEpochMillis = null))
            }
        }
    }

    // Among the open records for this draft, the most recently updated one wins, so an older
    // leftover record is ignored.
    private fun List<GiftPaymentRecord>.activeRecord(): GiftPaymentRecord? =
        filter { it.matches(draft) && it.phase !in TERMINAL_PHASES }.maxByOrNull { it.updatedAtEpochMillis }

    // The record is read back from the journal on every call. Idle, or a localId no longer in the
    // store, gives null.
    private fun currentRecord(): GiftPaymentRecord? =
        when (val current = mutableState.value) {
            GiftPaymentState.Idle -> null
            is GiftPaymentState.Creating -> current.localId
            is GiftPaymentState.Redirected -> current.localId
            is GiftPaymentState.StoreReady -> current.localId
            is GiftPaymentState.AwaitingStore -> current.localId
            is GiftPaymentState.Pending -> current.localId
            is GiftPaymentState.Delivered -> current.localId
            is GiftPaymentState.AlreadyOwned -> current.localId
            is GiftPaymentState.OtpRequired -> current.localId
            is GiftPaymentState.Recoverable -> current.localId
            is GiftPaymentState.Closed -> current.localId
        }?.let(::find)

    // Reads the whole journal each time. An unreadable journal publishes Recoverable and returns
    // null.
    internal fun find(localId: String): GiftPaymentRecord? =
        recordsOrRecoverable()?.firstOrNull { it.localId == localId }

    internal fun isCurrentAccount(record: GiftPaymentRecord): Boolean =
        record.draft.payerAccountId == currentAccountId()

    private fun recordsOrRecoverable(): List<GiftPaymentRecord>? =
        when (val result = store.read()) {
            // An empty journal is a normal empty list, not an error.
            GiftPaymentStoreReadResult.Empty -> emptyList()
            is GiftPaymentStoreReadResult.Ready -> result.records
            is GiftPaymentStoreReadResult.Unreadable -> {
                recoverable(null, PaymentFailureReason.JOURNAL_UNAVAILABLE)
                null
            }
        }

    // A failed write turns into Recoverable; callers publish nothing else after false.
    internal fun save(record: GiftPaymentRecord): Boolean =
        try {
            // Any exception from the store becomes Recoverable with JOURNAL_UNAVAILABLE.
            store.upsert(record)
            true
        } catch (_: Exception) {
            recoverable(record.localId, PaymentFailureReason.JOURNAL_UNAVAILABLE)
            false
        }

    // Recoverable keeps the localId, so currentRecord still finds the record and retry can resume
    // it. A null localId leaves nothing for retry to find.
    internal fun recoverable(localId: String?, reason: PaymentFailureReason) {
        mutableState.value = GiftPaymentState.Recoverable(localId, reason)
    }

    internal fun toFailure(reason: SelfGooglePlayFailure): PaymentFailureReason = when (reason) {
        // Store failures reduce to three reasons: service, billing and unknown errors become
        // STORE_UNAVAILABLE, a missing product becomes PRODUCT_UNAVAILABLE, and bad context or
        // developer errors become INVALID_STORE_CONTEXT.
        SelfGooglePlayFailure.SERVICE_UNAVAILABLE,
        SelfGooglePlayFailure.BILLING_UNAVAILABLE,
        SelfGooglePlayFailure.UNKNOWN -> PaymentFailureReason.STORE_UNAVAILABLE
        SelfGooglePlayFailure.PRODUCT_UNAVAILABLE -> PaymentFailureReason.PRODUCT_UNAVAILABLE
        SelfGooglePlayFailure.INVALID_BACKEND_CONTEXT,
        SelfGooglePlayFailure.DEVELOPER_ERROR -> PaymentFailureReason.INVALID_STORE_CONTEXT
    }

    // Each null field of the new policy takes the previous value, and a zero or negative
    // retryAfterSeconds also counts as missing. For example, a new attemptsLeft of null with an
    // old value of 3 gives 3.
    private fun OtpPolicy.mergeMissingFrom(previous: OtpPolicy): OtpPolicy = OtpPolicy(
        expiresAtEpochSeconds = expiresAtEpochSeconds ?: previous.expiresAtEpochSeconds,
        maxAttempts = maxAttempts ?: previous.maxAttempts,
        attemptsLeft = attemptsLeft ?: previous.attemptsLeft,
        resendsLeft = resendsLeft ?: previous.resendsLeft,
        retryAfterSeconds = retryAfterSeconds.takeIf { it > 0 } ?: previous.retryAfterSeconds,
    )

    private companion object {
        // The upper bound, in seconds, for any wait the server asks for.
        const val MAX_SERVER_RETRY_SECONDS = 86_400L
        const val SLOW_RETRY_SECONDS = 900L
        // Twelve waits in seconds, indexed by retryAttempt; attempts past the end use
        // SLOW_RETRY_SECONDS.
        val FAST_BACKOFF_SECONDS = longArrayOf(5, 15, 30, 60, 120, 180, 300, 300, 600, 600, 900, 900)
        // FALLBACK_SELECTED counts as terminal, so start and resumeForCurrentAccount never treat
        // it as an open intent.
        val TERMINAL_PHASES = setOf(
            GiftPaymentPhase.DELIVERED,
            GiftPaymentPhase.CLOSED,
            GiftPaymentPhase.PROVIDER_UNAVAILABLE,
            GiftPaymentPhase.FALLBACK_SELECTED,
        )
        // After these the code can't be entered again; only a resend opens it.
        val CLOSED_OTP_ERRORS = setOf(GiftErrorKind.OTP_EXPIRED, GiftErrorKind.OTP_EXHAUSTED)
        // matches needs the whole string to fit, so only exactly five ASCII digits pass.
        val OTP_PATTERN = Regex("[0-9]{5}")
    }
}
