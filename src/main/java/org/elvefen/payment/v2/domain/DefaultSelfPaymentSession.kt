/*
 * Runs one self-service payment from a draft to a finished state, keeping its progress as a record
 * in SelfPaymentStore. Every public action switches to the work dispatcher, takes actionMutex,
 * finds the record named by the current state, and moves it to its next phase. Each step saves the
 * record before calling the backend or Google Play, so resume() can continue after the process is
 * killed. Backend answers go through handleGatewayResult into handleBackendResult or
 * handleBlockingStatus, which save the next phase and publish a SelfPaymentState. Retries save
 * their target time and start a single retryJob, which re-checks the stored record before it
 * repeats anything.
 */
package org.elvefen.payment.v2.domain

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
import org.elvefen.payment.v2.data.CreateSelfPaymentCommand
import org.elvefen.payment.v2.data.PaymentGatewayResult
import org.elvefen.payment.v2.data.PaymentProofOwnership
import org.elvefen.payment.v2.data.SelfGooglePlayBillingGateway
import org.elvefen.payment.v2.data.SelfGooglePlayFailure
import org.elvefen.payment.v2.data.SelfGooglePlayPrepareResult
import org.elvefen.payment.v2.data.SelfGooglePlayPurchase
import org.elvefen.payment.v2.data.SelfGooglePlayPurchaseState
import org.elvefen.payment.v2.data.SelfGooglePlayQueryResult
import org.elvefen.payment.v2.data.SelfGooglePlayUpdate
import org.elvefen.payment.v2.data.SelfPaymentGateway
import org.elvefen.payment.v2.data.SelfPaymentPhase
import org.elvefen.payment.v2.data.SelfPaymentRecord
import org.elvefen.payment.v2.data.SelfPaymentStore
import org.elvefen.payment.v2.data.SelfPaymentStoreReadResult
import org.elvefen.payment.v2.data.isCompletedCampaignPayment

/**
 * Several constructor parameters can be swapped in tests: idGenerator gives local ids and
 * idempotency keys, nowMillis gives every timestamp, jitter gives the backoff multiplier (0.8 to
 * 1.2 by default), and sleeper does the retry wait. workDispatcher runs store and backend work,
 * and billingDispatcher runs only the Play launch. currentAccountId is read again at every check,
 * so an account switch partway through is caught at the next step.
 */
internal class DefaultSelfPaymentSession(
    private val draft: SelfPaymentDraft,
    private val store: SelfPaymentStore,
    private val backend: SelfPaymentGateway,
    internal val googlePlay: SelfGooglePlayBillingGateway,
    private val currentAccountId: () -> String?,
    private val scope: CoroutineScope,
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
    internal val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val jitter: () -> Double = { 0.8 + Math.random() * 0.4 },
    private val sleeper: suspend (Long) -> Unit = { delay(it) },
    private val workDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val billingDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val proofOwnership: PaymentProofOwnership
) : SelfPaymentSession {

    // Tells a scheduled retry which call to repeat, and tells handleBackendResult how to read the
    // answer. BLOCKING_STATUS answers go to handleBlockingStatus instead of the main result
    // switch.
    enum class RetryOperation {
        CREATE,
        CONFIRM,
        RESEND,
        STATUS,
        BLOCKING_STATUS
    }

    // Holds at most one delayed job at a time. scheduleRetry and schedulePersistedResume cancel
    // the previous job before launching theirs, and terminal transitions cancel it too.
    private var retryJob: Job? = null
    // Serialises every public action, billing update and delayed job body, so store reads and
    // phase changes never interleave. The private helpers below assume the caller already holds
    // this lock.
    internal val actionMutex = Mutex()
    // Every published state except Idle carries the localId of its record, and currentRecord()
    // maps that back to the stored record. The state therefore also points to the record in focus.
    private val mutableState = MutableStateFlow<SelfPaymentState>(SelfPaymentState.Idle)
    override val state: StateFlow<SelfPaymentState> = mutableState.asStateFlow()

    // Resumes the active payment for the draft, else the latest finished matching one, else a
    // late-closed Google subscription; otherwise a new payment record is saved and created.
    override suspend fun start(): Unit = withContext(scope.coroutineContext + workDispatcher) {
        actionMutex.withLock {
            // Checked before the store is read, so an unsupported pairing of product and provider
            // never gets a record.
            if (!draft.product.supportsProvider(draft.provider)) {
                setRecoverable(null, PaymentFailureReason.TMCELL_REQUIRED)
                return@withLock
            }
            // A draft made for another account is refused before any record can be created under
            // the wrong payer.
            if (draft.payerAccountId != currentAccountId()) {
                mutableState.value = SelfPaymentState.Recoverable(null, PaymentFailureReason.ACCOUNT_CHANGED)
                return@withLock
            }
            // Null means the store could not be read, and recordsOrRecoverable has already
            // published Recoverable.
            val records = recordsOrRecoverable() ?: return@withLock
            val existing = records.activeFor(draft)
            if (existing == null) {
                // Records that ended with CHECKOUT_CLOSED are skipped here, so a checkout the user
                // closed does not block a new payment. Of the other finished matches, only the
                // newest is shown again.
                val recent = records.filter { it.phase in TERMINAL_PHASES && it.lastResult != PaymentResultKind.CHECKOUT_CLOSED && it.matches(draft) }
                    .maxByOrNull { it.updatedAtEpochMillis }
                if (recent != null) return@withLock resume(recent)
                // True means a late Google subscription purchase was handled or the purchase query
                // failed. Either way the state is already set, and no new record is made.
                if (recoverLateClosedGoogleSubscription(draft.payerAccountId)) return@withLock
            }
            if (existing != null) {
                resume(existing)
            } else {
                // localId and createIdempotencyKey come from two separate idGenerator calls. The
                // key is sent to the backend with every create for this record.
                val now = nowMillis()
                val record = SelfPaymentRecord(
                    localId = idGenerator(),
                    payerAccountId = draft.payerAccountId,
                    product = draft.product,
                    provider = draft.provider,
                    source = draft.source,
                    createIdempotencyKey = idGenerator(),
                    createdAtEpochMillis = now,
                    updatedAtEpochMillis = now
                )
                // The record is saved before the backend call. If the process dies during create,
                // the next start finds it through activeFor in CREATING and sends the same key
                // again.
                if (save(record)) create(record)
            }
        }
    }


    // Resumes the active record for the draft, else the latest finished one, else tries to
    // recover a late-closed Google subscription before falling back to idle.
    override suspend fun restore() = withContext(scope.coroutineContext + workDispatcher) {
        actionMutex.withLock {
            if (!draft.product.supportsProvider(draft.provider)) {
                setRecoverable(null, PaymentFailureReason.TMCELL_REQUIRED)
                return@withContext
            }
            if (draft.payerAccountId != currentAccountId()) {
                setRecoverable(null, PaymentFailureReason.ACCOUNT_CHANGED)
                return@withContext
            }
            val records = recordsOrRecoverable() ?: return@withContext
            val active = records.activeFor(draft)
            if (active != null) {
                resume(active)
                return@withContext
            }
            // Like start, this skips checkouts closed by CHECKOUT_CLOSED. Such a closed checkout
            // leads to the late-subscription lookup instead of being shown again.
            fun latestClosed() = records
                .filter { it.phase in TERMINAL_PHASES && it.lastResult != PaymentResultKind.CHECKOUT_CLOSED && it.matches(draft) }
                .maxByOrNull { it.updatedAtEpochMillis }
            latestClosed()?.let {
                resume(it)
                return@withContext
            }
            if (recoverLateClosedGoogleSubscription(draft.payerAccountId)) return@withContext
            latestClosed()?.let {
                resume(it)
                return@withContext
            }
            // Reached only when nothing active or finished matches the draft and no late Google
            // purchase was handled.
            mutableState.value = SelfPaymentState.Idle
        }
    }

    // Unlike start and restore, this starts from the signed-in account rather than the draft. It
    // can resume an open record for any product or provider of that account.
    suspend fun resumeForCurrentAccount() = withContext(scope.coroutineContext + workDispatcher) {
        actionMutex.withLock {
            val accountId = currentAccountId()
            if (accountId == null) {
                setRecoverable(null, PaymentFailureReason.ACCOUNT_CHANGED)
                return@withContext
            }
            val records = recordsOrRecoverable() ?: return@withContext
            // A finished record (the newest, excluding CHECKOUT_CLOSED) or a late Google
            // subscription is tried only when the account has no open record at all.
            if (records.none { it.payerAccountId == accountId && it.phase !in TERMINAL_PHASES }) {
                records
                    .filter { it.payerAccountId == accountId && it.phase in TERMINAL_PHASES && it.lastResult != PaymentResultKind.CHECKOUT_CLOSED }
                    .maxByOrNull { it.updatedAtEpochMillis }
                    ?.let { resume(it); return@withContext }
                if (recoverLateClosedGoogleSubscription(accountId)) return@withContext
            }
            // compareBy on a Boolean sorts false before true, so maxWith prefers a record that
            // matches the draft, then the newest. For example, an open matching record updated at
            // 100 wins over a non-matching one updated at 200. If there are no open records, the
            // state becomes Idle.
            recordsOrRecoverable()
                ?.filter { it.payerAccountId == accountId && it.phase !in TERMINAL_PHASES }
                ?.let { open ->
                    open
                        .maxWithOrNull(
                            compareBy<SelfPaymentRecord> { it.matches(draft) }
                                .thenBy { it.updatedAtEpochMillis }
                        )
                        ?.let { resume(it) }
                        ?: run { mutableState.value = SelfPaymentState.Idle }
                }
        }
    }

    // Works in three hops. Under the mutex, the record moves from READY_FOR_STORE to
    // AWAITING_STORE. The billing launch then runs on billingDispatcher without the mutex. The
    // outcome is handled back on the work dispatcher. If the first hop gives null, nothing else
    // happens.
    override suspend fun launchGooglePlay(activity: Activity, canLaunch: () -> Boolean) {
        val localId = withContext(scope.coroutineContext + workDispatcher) { actionMutex.withLock {
            val record = currentRecord()
            // The save is last in the condition, so it runs only after every other check passes. A
            // null record fails the first check.
            if (record?.product?.supportsProvider(PaymentProvider.GOOGLE_PLAY) != true || record.phase != SelfPaymentPhase.READY_FOR_STORE ||
                !isCurrentAccount(record) || !save(record.copy(phase = SelfPaymentPhase.AWAITING_STORE, updatedAtEpochMillis = nowMillis()))
            ) return@withLock null
            // AwaitingStore is published only after AWAITING_STORE has been saved. A restart then
            // finds the record in the phase that resume sends to recoverOwnedPurchase.
            mutableState.value = SelfPaymentState.AwaitingStore(record.localId)
            record.localId
        } } ?: return
        // The mutex is not held here, so onGooglePlayUpdate can run while the billing flow is
        // open. Its handlers act only on records still in AWAITING_STORE.
        val launchResult = withContext(billingDispatcher) { resolveGooglePlayLaunch(canLaunch, activity, localId) }
        withContext(scope.coroutineContext + workDispatcher) { launchGooglePlayResult(localId, launchResult) }
    }

    // The code is not saved on its own. It goes into the copy handed to confirmTmcell, which saves
    // it with the CONFIRMING phase, so a restart can send the same code again.
    override suspend fun submitOtp(code: String) {
        withContext(scope.coroutineContext + workDispatcher) { actionMutex.withLock {
            val record = currentRecord()
            if (record?.provider != PaymentProvider.TMCELL || record.phase != SelfPaymentPhase.OTP_REQUIRED) return@withLock
            if (!isCurrentAccount(record)) { setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED); return@withLock }
            // If any of these hold, the code is dropped with no state change: a resend is in
            // flight, an attempt is scheduled, the last result is expired, exhausted or
            // send-failed, no attempts are left, or the code is not exactly five digits (for
            // example "1234" or "12a45"). A null attemptsLeft does not block.
            if (record.pendingResendIdempotencyKey != null || record.nextAttemptAtEpochMillis != null ||
                record.lastResult in INVALID_OTP_RESULTS || record.otpPolicy.attemptsLeft == 0 || !code.matches(OTP_PATTERN)
            ) return@withLock
            confirmTmcell(record.copy(pendingOtpCode = code))
        } }
    }

    override suspend fun resendOtp() {
        withContext(scope.coroutineContext + workDispatcher) { actionMutex.withLock {
            val record = currentRecord() ?: return@withLock
            if (!isCurrentAccount(record)) { setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED); return@withLock }
            // A resend needs a TMCELL record in OTP_REQUIRED. Any scheduled attempt time and the
            // resend cooldown must have passed, and resends must remain. A null resendsLeft does
            // not block, but an OTP_RESEND_EXHAUSTED result does.
            if (record.provider != PaymentProvider.TMCELL || record.phase != SelfPaymentPhase.OTP_REQUIRED ||
                (record.nextAttemptAtEpochMillis != null && nowMillis() < record.nextAttemptAtEpochMillis) ||
                record.lastResult == PaymentResultKind.OTP_RESEND_EXHAUSTED || record.otpPolicy.resendsLeft?.let { it <= 0 } == true ||
                (record.otpResendAvailableAtEpochMillis != null && nowMillis() < record.otpResendAvailableAtEpochMillis)
            ) return@withLock
            resendTmcell(record)
        } }
    }

    // Also reached from resume when a resend key was saved but no answer was stored for it.
    private suspend fun resendTmcell(record: SelfPaymentRecord) {
        if (!isCurrentAccount(record)) { setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED); return }
        val transactionId = record.transactionId ?: return
        // Reusing a saved key means a resend cut off by a crash is repeated under the same
        // idempotency key. The key is saved before the call, and handleBackendResult clears it
        // once a resend answer other than IDEMPOTENCY_CONFLICT arrives.
        val resendKey = record.pendingResendIdempotencyKey ?: idGenerator()
        val updated = record.copy(pendingResendIdempotencyKey = resendKey, updatedAtEpochMillis = nowMillis())
        if (!save(updated)) return
        // The state is set to Pending only after the key is saved, so what the UI shows never runs
        // ahead of the stored record.
        mutableState.value = SelfPaymentState.Pending(record.localId, false)
        val result = backend.resendTmcell(transactionId, resendKey, record.product)
        handleGatewayResult(updated, result, RetryOperation.RESEND)
    }

    override suspend fun restartExpiredSession(expected: SelfPaymentState.SessionExpired) {
        withContext(scope.coroutineContext + workDispatcher) {
            actionMutex.withLock {
                val record = currentRecord() ?: return@withLock
                // The request must match the record exactly: the same localId, and a sessionId
                // equal to the record's createIdempotencyKey. A request for an older session does
                // nothing.
                if (record.localId != expected.localId ||
                    record.createIdempotencyKey != expected.sessionId ||
                    record.phase != SelfPaymentPhase.SESSION_EXPIRED ||
                    record.provider != PaymentProvider.TMCELL
                ) {
                    return@withLock
                }
                if (!isCurrentAccount(record)) {
                    setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
                    return@withLock
                }
                // Cancels the pending job so it cannot act on the old session. The new
                // createIdempotencyKey also makes any such job fail its own freshness check.
                retryJob?.cancel()
                // Keeps localId, so the UI stays on the same record, but takes a new
                // createIdempotencyKey, so the backend sees a new create. Only the listed fields
                // are carried over; the rest take the constructor's defaults, so the old
                // transaction and OTP data are not copied.
                val replacement = SelfPaymentRecord(
                    localId = record.localId,
                    payerAccountId = record.payerAccountId,
                    product = record.product,
                    provider = record.provider,
                    source = record.source,
                    createIdempotencyKey = idGenerator(),
                    createdAtEpochMillis = nowMillis(),
                    updatedAtEpochMillis = nowMillis()
                )
                if (save(replacement)) create(replacement)
            }
        }
    }

    // Goes through recordsOrRecoverable, so an unreadable store also publishes Recoverable as a
    // side effect.
    internal fun find(localId: String): SelfPaymentRecord? =
        recordsOrRecoverable()?.firstOrNull { it.localId == localId }

    // Candidates are Google Play records of the signed-in account that are still open or were
    // closed by CHECKOUT_CLOSED, so a purchase finished after the user left checkout is still
    // found. Each candidate takes the newest purchase that lists its productId and whose account
    // and profile ids equal those in its googlePlayContext. Returns true when any candidate
    // matched, which callers read as handled.
    private suspend fun matchPurchases(purchases: List<SelfGooglePlayPurchase>): Boolean {
        val accountId = currentAccountId() ?: return false
        val intents = (recordsOrRecoverable() ?: emptyList()).filter {
            it.payerAccountId == accountId &&
                it.provider == PaymentProvider.GOOGLE_PLAY &&
                (it.phase !in TERMINAL_PHASES || it.lastResult == PaymentResultKind.CHECKOUT_CLOSED)
        }
        val matches = intents.mapNotNull { intent ->
            val context = intent.googlePlayContext ?: return@mapNotNull null
            purchases
                .filter {
                    context.productId in it.products &&
                        it.obfuscatedAccountId == context.obfuscatedAccountId &&
                        it.obfuscatedProfileId == context.obfuscatedProfileId
                }
                .maxByOrNull(SelfGooglePlayPurchase::purchaseTimeEpochMillis)
                ?.let { intent to it }
        }

        // A purchase token claimed by more than one record makes the newest of them recoverable.
        val duplicateToken = matches.filter { (_, purchase) -> purchase.purchaseToken.isNotBlank() }
            .groupBy { (_, purchase) -> purchase.purchaseToken }
            .values.firstOrNull { group -> group.map { (intent, _) -> intent.localId }.distinct().size > 1 }
        // Blank tokens are left out of the grouping. When a clash is found, no purchase is
        // processed: only the marked record changes state, and true is returned.
        if (duplicateToken != null) {
            val canonical = duplicateToken.maxBy { (intent, _) -> intent.updatedAtEpochMillis }
            setRecoverable(canonical.first.localId, PaymentFailureReason.INVALID_STORE_CONTEXT)
            return true
        }

        // Each match writes the state, so with several matches the state ends up describing the
        // last one handled.
        matches.forEach { (intent, purchase) ->
            if (!proofOwnership.belongsTo(intent.localId, purchase)) {
                setRecoverable(intent.localId, PaymentFailureReason.INVALID_STORE_CONTEXT)
                return@forEach
            }
            when (purchase.state) {
                SelfGooglePlayPurchaseState.PENDING -> {
                    // A purchase still pending in the store is saved as STORE_PENDING. resume
                    // later sends such a record back through recoverOwnedPurchase.
                    val updated = intent.copy(phase = SelfPaymentPhase.STORE_PENDING, updatedAtEpochMillis = nowMillis())
                    if (save(updated)) mutableState.value = SelfPaymentState.Pending(updated.localId, false)
                }

                SelfGooglePlayPurchaseState.PURCHASED -> when {
                    purchase.purchaseToken.isBlank() -> setRecoverable(intent.localId, PaymentFailureReason.INVALID_RESPONSE)
                    else -> {
                        // The token is saved together with CONFIRMING before the backend confirm,
                        // so after a crash resume still has the proof and confirms again.
                        val confirming = intent.copy(
                            phase = SelfPaymentPhase.CONFIRMING,
                            purchaseToken = purchase.purchaseToken,
                            updatedAtEpochMillis = nowMillis()
                        )
                        if (save(confirming)) confirmGooglePlay(confirming)
                    }
                }

                SelfGooglePlayPurchaseState.UNSPECIFIED -> setRecoverable(
                    intent.localId,
                    PaymentFailureReason.INVALID_RESPONSE
                )
            }
        }
        return matches.isNotEmpty()
    }

    // Re-runs whatever step the saved phase calls for. With Idle, or with Recoverable and no
    // localId, there is no record and nothing happens.
    override suspend fun retry() {
        withContext(scope.coroutineContext + workDispatcher) {
            actionMutex.withLock {
                val record = currentRecord()
                if (record != null) resume(record)
            }
        }
    }

    // Allowed only for the current account's record in PROVIDER_UNAVAILABLE, and only when the
    // policy offers an alternative. For a "subscription" product, any product with the same type
    // and store type can be picked; other types must pick the very same product. A refusal returns
    // false and changes nothing.
    override suspend fun selectGooglePlayFallback(product: PaymentProduct): Boolean = withContext(scope.coroutineContext + workDispatcher) {
        actionMutex.withLock {
            val record = currentRecord() ?: return@withLock false
            if (
                !isCurrentAccount(record) ||
                record.phase != SelfPaymentPhase.PROVIDER_UNAVAILABLE ||
                AndroidPaymentProviderPolicy.alternativeAfterServiceInactive(
                    record.product,
                    record.provider,
                ) == null ||
                product.type != record.product.type ||
                product.storeProductType != record.product.storeProductType ||
                (
                    product.type != "subscription" &&
                        product != record.product
                    )
            ) {
                return@withLock false
            }
            // nextAttemptAtEpochMillis is cleared so that resume does not defer this record behind
            // an old retry time.
            val selected = record.copy(
                fallbackProduct = product,
                phase = SelfPaymentPhase.FALLBACK_SELECTED,
                nextAttemptAtEpochMillis = null,
                updatedAtEpochMillis = nowMillis(),
            )
            if (!save(selected)) return@withLock false
            // FALLBACK_SELECTED is terminal, so no delayed attempt may still run for this record.
            retryJob?.cancel()
            retryJob = null
            mutableState.value = SelfPaymentState.Redirected(
                localId = record.localId,
                product = product,
            )
            true
        }
    }

    // The state is captured on the caller's thread before the coroutine starts. If another action
    // changes the state before the mutex is taken, the dismissal is dropped.
    override fun dismissTerminal() {
        val snapshot = mutableState.value
        scope.launch(workDispatcher) {
            actionMutex.withLock {
                if (mutableState.value != snapshot) return@launch
                val record = currentRecord() ?: return@launch
                // Only terminal records are dismissed, and FALLBACK_SELECTED is kept so the
                // redirect survives a restore.
                if (
                    record.phase !in TERMINAL_PHASES ||
                    record.phase == SelfPaymentPhase.FALLBACK_SELECTED
                ) {
                    return@launch
                }
                // A completed campaign payment is kept and shown as AlreadyOwned instead of being
                // deleted.
                if (record.isCompletedCampaignPayment()) {
                    mutableState.value = SelfPaymentState.AlreadyOwned(record.localId)
                    return@launch
                }
                // A closed Google Play subscription checkout keeps its record.
                if (
                    record.provider == PaymentProvider.GOOGLE_PLAY &&
                    record.product.storeProductType == StoreProductType.SUBSCRIPTION &&
                    record.lastResult == PaymentResultKind.CHECKOUT_CLOSED
                ) {
                    mutableState.value = SelfPaymentState.Idle
                    return@launch
                }
                // Removing the record is what lets the next start create a new payment instead of
                // showing this finished one again.
                try {
                    store.remove(record.localId)
                } catch (e: Exception) {
                    setRecoverable(
                        record.localId,
                        PaymentFailureReason.JOURNAL_UNAVAILABLE,
                    )
                    return@launch
                }
                mutableState.value = SelfPaymentState.Idle
            }
        }
    }

    // Picks the next step for a stored record from its phase. The account and provider checks come
    // first. A paid campaign waiting for fulfillment completes at once, and a saved retry time
    // still in the future defers the whole step.
    private suspend fun resume(record: SelfPaymentRecord) {
        if (!isCurrentAccount(record)) {
            setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
        if (!record.product.supportsProvider(record.provider)) {
            setRecoverable(record.localId, PaymentFailureReason.TMCELL_REQUIRED)
            return
        }
        if (
            record.product.type == "campaign" &&
            record.lastResult == PaymentResultKind.PAID &&
            record.phase == SelfPaymentPhase.PAID_AWAITING_FULFILLMENT
        ) {
            completeCheckout(record)
            return
        }
        // Computes the remaining wait from the saved target time. For example, a target of
        // now+4000 gives 4000 ms and is scheduled, while a target already past gives 0 and the
        // step runs now.
        val persistedWait = record.nextAttemptAtEpochMillis
            ?.let { target -> (target - nowMillis()).coerceAtLeast(0L) }
        if (persistedWait != null && persistedWait > 0L) {
            schedulePersistedResume(record, persistedWait)
            return
        }
        when (record.phase) {
            SelfPaymentPhase.CREATING -> create(record)
            SelfPaymentPhase.READY_FOR_STORE -> prepareStore(record)
            // After the user left Play, or while a purchase is pending, owned purchases are
            // checked before the backend is polled.
            SelfPaymentPhase.AWAITING_STORE,
            SelfPaymentPhase.STORE_PENDING -> recoverOwnedPurchase(record)
            SelfPaymentPhase.CONFIRMING -> when (record.provider) {
                PaymentProvider.GOOGLE_PLAY -> confirmGooglePlay(record)
                PaymentProvider.TMCELL -> confirmTmcell(record)
            }
            // A saved resend key means a resend went out but its answer was never stored, so it is
            // repeated with the same key. Otherwise the status is polled.
            SelfPaymentPhase.OTP_REQUIRED ->
                if (record.pendingResendIdempotencyKey != null) {
                    resendTmcell(record)
                } else {
                    pollStatus(record)
                }
            SelfPaymentPhase.SESSION_EXPIRED ->
                mutableState.value = SelfPaymentState.SessionExpired(
                    record.localId,
                    record.createIdempotencyKey,
                )
            // canUseGooglePlay is passed as true so the Google Play alternative is offered again
            // after a restore.
            SelfPaymentPhase.PROVIDER_UNAVAILABLE -> mutableState.value = SelfPaymentState.Closed(
                record.localId,
                PaymentResultKind.SERVICE_INACTIVE,
                true,
            )
            // The saved fallback is checked against the same rules as selectGooglePlayFallback,
            // because the record has been read back from storage.
            SelfPaymentPhase.FALLBACK_SELECTED -> {
                val fallback = record.fallbackProduct
                if (
                    fallback == null ||
                    fallback.type != record.product.type ||
                    fallback.storeProductType != record.product.storeProductType ||
                    (
                        record.product.type != "subscription" &&
                            fallback != record.product
                        ) ||
                    AndroidPaymentProviderPolicy.alternativeAfterServiceInactive(
                        record.product,
                        record.provider,
                    ) == null
                ) {
                    setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
                } else {
                    mutableState.value = SelfPaymentState.Redirected(record.localId, fallback)
                }
            }
            SelfPaymentPhase.POLLING_STATUS,
            SelfPaymentPhase.PAID_AWAITING_FULFILLMENT,
            SelfPaymentPhase.BLOCKING_PURCHASE_STATUS -> pollStatus(record)
            // If a Google token is saved, the purchase is confirmed again. Otherwise the backend
            // status is polled.
            SelfPaymentPhase.CLOSING_SUBSCRIPTION_CHECKOUT ->
                if (record.hasGoogleProof()) confirmGooglePlay(record) else pollStatus(record)
            SelfPaymentPhase.FULFILLED -> mutableState.value = SelfPaymentState.Fulfilled(
                record.localId,
            )
            SelfPaymentPhase.CLOSED -> mutableState.value = when (record.lastResult) {
                PaymentResultKind.PRODUCT_ALREADY_OWNED,
                PaymentResultKind.SUBSCRIPTION_ALREADY_ACTIVE -> SelfPaymentState.AlreadyOwned(
                    record.localId,
                )
                else -> SelfPaymentState.Closed(record.localId, record.lastResult)
            }
            SelfPaymentPhase.REQUIRES_RECOVERY -> setRecoverable(
                record.localId,
                PaymentFailureReason.INVALID_RESPONSE,
            )
        }
    }

    // Saves CREATING with any scheduled time cleared before the call. The stored
    // createIdempotencyKey is sent unchanged, so a repeat after a crash or retry sends the same
    // key as the first attempt.
    private suspend fun create(record: SelfPaymentRecord) {
        if (!isCurrentAccount(record)) {
            setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
        val creating = record.copy(phase = SelfPaymentPhase.CREATING, nextAttemptAtEpochMillis = null, updatedAtEpochMillis = nowMillis())
        if (!save(creating)) return
        mutableState.value = SelfPaymentState.Creating(record.localId)
        val result = backend.create(
            CreateSelfPaymentCommand(
                product = record.product,
                provider = record.provider,
                source = record.source,
                idempotencyKey = record.createIdempotencyKey,
            ),
        )
        // creating still holds the previous lastResult, and the SERVICE_INACTIVE branch of
        // handleBackendResult reads it.
        handleGatewayResult(creating, result, RetryOperation.CREATE)
    }


    // Needs the googlePlayContext returned by the backend. It saves READY_FOR_STORE before asking
    // the billing gateway to prepare, so a restart comes back here. Ready publishes the localized
    // price for display, and Failure is mapped through toPaymentFailure.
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
        if (!save(
            record.copy(
                phase = SelfPaymentPhase.READY_FOR_STORE,
                updatedAtEpochMillis = nowMillis()
            )
        )) return
        when (
            val result = googlePlay.prepare(
                localId = record.localId,
                context = storeContext,
                productType = record.product.storeProductType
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

    // A failed query marks the record recoverable. On success, if no record matched an owned
    // purchase, the backend is polled for this record instead.
    internal suspend fun recoverOwnedPurchase(record: SelfPaymentRecord) {
        when (val result = googlePlay.queryPurchases()) {
            is SelfGooglePlayQueryResult.Failure -> {
                setRecoverable(record.localId, result.reason.toPaymentFailure())
                return
            }

            is SelfGooglePlayQueryResult.Success -> {
                if (!matchPurchases(result.purchases)) pollStatus(record)
            }
        }
    }

    // Billing callbacks arrive here under the same mutex as user actions. Purchases are matched
    // against every candidate record. The other updates apply only to the named record, and only
    // while it is still in AWAITING_STORE for the current account, so a late callback for a record
    // that has moved on is ignored.
    suspend fun onGooglePlayUpdate(update: SelfGooglePlayUpdate): Unit =
        withContext(scope.coroutineContext + workDispatcher) {
            actionMutex.withLock {
                when (update) {
                    is SelfGooglePlayUpdate.Purchases -> matchPurchases(update.purchases)
                    is SelfGooglePlayUpdate.UserCancelled -> {
                        val record = find(update.localId)
                            ?.takeIf { isCurrentAccount(it) && it.phase == SelfPaymentPhase.AWAITING_STORE }
                        // Cancelling sends the record back to READY_FOR_STORE through
                        // prepareStore, so the user can launch again.
                        if (record != null) prepareStore(record)
                    }

                    is SelfGooglePlayUpdate.ItemAlreadyOwned -> {
                        val record = find(update.localId)
                            ?.takeIf { isCurrentAccount(it) && it.phase == SelfPaymentPhase.AWAITING_STORE }
                        if (record != null) recoverOwnedPurchase(record)
                    }

                    is SelfGooglePlayUpdate.Failure -> update.localId
                        ?.let(::find)
                        ?.takeIf { isCurrentAccount(it) && it.phase == SelfPaymentPhase.AWAITING_STORE }
                        ?.let {
                            // A failure without a localId cannot be tied to a record and is
                            // ignored.
                            setRecoverable(it.localId, update.reason.toPaymentFailure())
                        }
                }
            }
        }

    // Needs both orderId and purchaseToken; if either is missing, the record is marked
    // recoverable. The record is saved as CONFIRMING before the call, so a restart confirms again.
    private suspend fun confirmGooglePlay(record: SelfPaymentRecord) {
        if (!isCurrentAccount(record)) {
            setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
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
            updatedAtEpochMillis = nowMillis()
        )
        if (!save(pending)) return
        mutableState.value = SelfPaymentState.Pending(record.localId, paid = false)
        handleGatewayResult(
            record = pending,
            result = backend.confirmGooglePlay(orderId, purchaseToken, record.product),
            operation = RetryOperation.CONFIRM
        )
    }


    // Needs the transactionId from create and a saved five-digit code. The code stays in the
    // CONFIRMING record until a later answer clears pendingOtpCode.
    private suspend fun confirmTmcell(record: SelfPaymentRecord) {
        if (!isCurrentAccount(record)) {
            setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }

        val transactionId = record.transactionId
        if (transactionId == null) {
            setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }

        val otpCode = record.pendingOtpCode
        if (otpCode == null || !OTP_PATTERN.matches(otpCode)) {
            setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }

        val next = record.copy(
            phase = SelfPaymentPhase.CONFIRMING,
            updatedAtEpochMillis = nowMillis(),
        )
        if (!save(next)) return
        mutableState.value = SelfPaymentState.Pending(record.localId, next.phase == SelfPaymentPhase.PAID_AWAITING_FULFILLMENT)

        val result = backend.confirmTmcell(
            transactionId = transactionId,
            otpCode = otpCode,
            product = record.product,
        )
        handleGatewayResult(next, result, RetryOperation.CONFIRM)
    }

    // Keeps the waiting phases BLOCKING_PURCHASE_STATUS, PAID_AWAITING_FULFILLMENT and
    // OTP_REQUIRED as they are and turns every other phase into POLLING_STATUS. It then asks the
    // backend by order or transaction id.
    private suspend fun pollStatus(record: SelfPaymentRecord) {
        if (!isCurrentAccount(record)) {
            setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }

        val next = record.copy(
            phase = when (record.phase) {
                SelfPaymentPhase.BLOCKING_PURCHASE_STATUS -> SelfPaymentPhase.BLOCKING_PURCHASE_STATUS
                SelfPaymentPhase.PAID_AWAITING_FULFILLMENT -> SelfPaymentPhase.PAID_AWAITING_FULFILLMENT
                SelfPaymentPhase.OTP_REQUIRED -> SelfPaymentPhase.OTP_REQUIRED
                else -> SelfPaymentPhase.POLLING_STATUS
            },
            updatedAtEpochMillis = nowMillis(),
        )
        if (!save(next)) return
        mutableState.value = SelfPaymentState.Pending(record.localId, next.phase == SelfPaymentPhase.PAID_AWAITING_FULFILLMENT)
        val result: PaymentGatewayResult<BackendPaymentResult>
        val operation: RetryOperation
        // In BLOCKING_PURCHASE_STATUS the blocking ids are tried first. Otherwise the order is the
        // record's orderId, then transactionId, then the blocking ids. For example, a
        // POLLING_STATUS record with both orderId and blockingOrderId queries by orderId as
        // STATUS. With no id at all, the record is marked recoverable.
        when {
            record.phase == SelfPaymentPhase.BLOCKING_PURCHASE_STATUS && record.blockingOrderId != null -> {
                result = backend.statusByOrder(record.blockingOrderId, record.provider, record.product)
                operation = RetryOperation.BLOCKING_STATUS
            }
            record.phase == SelfPaymentPhase.BLOCKING_PURCHASE_STATUS && record.blockingTransactionId != null -> {
                result = backend.statusByTransaction(record.blockingTransactionId, record.provider, record.product)
                operation = RetryOperation.BLOCKING_STATUS
            }
            record.orderId != null -> {
                result = backend.statusByOrder(record.orderId, record.provider, record.product)
                operation = RetryOperation.STATUS
            }
            record.transactionId != null -> {
                result = backend.statusByTransaction(record.transactionId, record.provider, record.product)
                operation = RetryOperation.STATUS
            }
            record.blockingOrderId != null -> {
                result = backend.statusByOrder(record.blockingOrderId, record.provider, record.product)
                operation = RetryOperation.BLOCKING_STATUS
            }
            record.blockingTransactionId != null -> {
                result = backend.statusByTransaction(record.blockingTransactionId, record.provider, record.product)
                operation = RetryOperation.BLOCKING_STATUS
            }
            else -> {
                setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
                return
            }
        }
        handleGatewayResult(next, result, operation)
    }

    // Every backend answer passes through here. The account is checked again because it may have
    // changed while the call was in flight.
    private suspend fun handleGatewayResult(
        record: SelfPaymentRecord,
        result: PaymentGatewayResult<BackendPaymentResult>,
        operation: RetryOperation,
    ) {
        if (!isCurrentAccount(record)) {
            setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
        when (result) {
            is PaymentGatewayResult.Failure -> handleGatewayFailure(record, result, operation)
            is PaymentGatewayResult.Success -> handleBackendResult(record, result.value, operation)
        }
    }

    // Checks the answer against the record, merges in its fields, then switches on the result kind
    // to save the next phase and publish a state. Branches that schedule a retry or hand off to
    // another step return early.
    private suspend fun handleBackendResult(
        record: SelfPaymentRecord,
        result: BackendPaymentResult,
        operation: RetryOperation,
    ) {
        // Blocking status answers are matched against the blocking ids in handleBlockingStatus,
        // not against the main checkout.
        if (operation == RetryOperation.BLOCKING_STATUS) {
            handleBlockingStatus(record, result)
            return
        }
        if (!isCurrentAccount(record)) {
            setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
        // An answer naming a different product, order, transaction or store context than the
        // record is refused instead of merged.
        if (!result.matchesKnownCheckout(record)) {
            setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        // A too-soon answer to a resend must include a positive wait time. Without one, the
        // cooldown could not be set.
        if (operation == RetryOperation.RESEND &&
            result.kind == PaymentResultKind.OTP_RESEND_TOO_SOON &&
            result.otpPolicy.retryAfterSeconds <= 0L
        ) {
            setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        // Session expiry is accepted only for TMCELL and only before any processing, paid or
        // fulfilled result was seen. In every other case it is refused.
        if (result.kind == PaymentResultKind.PAYMENT_SESSION_EXPIRED &&
            (record.provider != PaymentProvider.TMCELL || record.lastResult in CHARGE_STARTED_RESULTS)
        ) {
            setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        // If this record already holds a Google token, a blocking-purchase answer keeps the token
        // and does not switch the record to blocking status.
        if (result.kind == PaymentResultKind.PRODUCT_PURCHASE_PENDING && record.hasGoogleProof()) {
            retainGoogleProof(record, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        // Fields missing from the answer keep their saved values. After a resend answered with
        // OTP_SENT, attemptsLeft is taken from the answer as it is, even when null.
        val otpPolicy = result.otpPolicy
        val mergedOtpPolicy = otpPolicy.mergeMissingFrom(record.otpPolicy).let { merged ->
            if (
                operation == RetryOperation.RESEND &&
                result.kind == PaymentResultKind.OTP_SENT
            ) {
                merged.copy(attemptsLeft = otpPolicy.attemptsLeft)
            } else {
                merged
            }
        }
        // Server-provided resend delay; applied below with a cap of one day.
        val serverRetry = otpPolicy.retryAfterSeconds
            .takeIf { it > 0L && (result.kind in OTP_RESULTS || operation == RetryOperation.RESEND) }
        // Ids and context replace saved values only when the answer has them. A cooldown of 30 s
        // gives now+30000 ms, and 100000 s is cut to now+86,400,000 ms. retryAttempt carries over
        // only when a STATUS poll repeats the same kind, so repeated PROCESSING answers keep
        // lengthening the delay, and any new kind restarts at 0.
        val completedRecord = record.copy(
            orderId = result.orderId ?: record.orderId,
            transactionId = result.transactionId ?: record.transactionId,
            blockingOrderId = result.blockingOrderId ?: record.blockingOrderId,
            blockingTransactionId = result.blockingTransactionId ?: record.blockingTransactionId,
            blockingProduct = if (result.kind == PaymentResultKind.PRODUCT_PURCHASE_PENDING) {
                result.product
            } else {
                record.blockingProduct
            },
            googlePlayContext = result.googlePlayContext ?: record.googlePlayContext,
            amount = result.amount ?: record.amount,
            otpPolicy = mergedOtpPolicy,
            otpResendAvailableAtEpochMillis = serverRetry
                ?.let { nowMillis() + it.coerceAtMost(86_400L) * 1_000L }
                ?: record.otpResendAvailableAtEpochMillis,
            pendingResendIdempotencyKey =
                if (operation == RetryOperation.RESEND && result.kind != PaymentResultKind.IDEMPOTENCY_CONFLICT) {
                    null
                } else {
                    record.pendingResendIdempotencyKey
                },
            lastResult = result.kind,
            nextAttemptAtEpochMillis = null,
            retryAttempt = if (operation == RetryOperation.STATUS && result.kind == record.lastResult) {
                record.retryAttempt
            } else {
                0
            },
            updatedAtEpochMillis = nowMillis(),
        )
        when (result.kind) {
            // Ownership answers close the record, and the UI shows AlreadyOwned rather than a
            // failure.
            PaymentResultKind.PRODUCT_ALREADY_OWNED,
            PaymentResultKind.SUBSCRIPTION_ALREADY_ACTIVE,
            -> {
                val alreadyOwned = completedRecord.copy(
                    phase = SelfPaymentPhase.CLOSED,
                    pendingOtpCode = null,
                )
                if (save(alreadyOwned)) {
                    mutableState.value = SelfPaymentState.AlreadyOwned(alreadyOwned.localId)
                }
            }
            // READY normally leads to store preparation, but a record that already holds a Google
            // token is not sent to Play again.
            PaymentResultKind.READY -> if (completedRecord.hasGoogleProof()) {
                retainGoogleProof(completedRecord, PaymentFailureReason.BUSINESS_REJECTED)
            } else {
                prepareStore(completedRecord)
                return
            }
            PaymentResultKind.OTP_SENT,
            PaymentResultKind.OTP_INVALID,
            PaymentResultKind.OTP_EXPIRED,
            PaymentResultKind.OTP_EXHAUSTED,
            PaymentResultKind.OTP_SEND_FAILED,
            PaymentResultKind.OTP_RESEND_TOO_SOON,
            PaymentResultKind.OTP_RESEND_EXHAUSTED,
            -> {
                // The first OTP_SENT from create must carry an amount, an expiry and a maximum
                // number of attempts after merging. Otherwise the answer is refused.
                if (operation == RetryOperation.CREATE &&
                    result.kind == PaymentResultKind.OTP_SENT &&
                    (
                        completedRecord.amount == null ||
                            completedRecord.otpPolicy.expiresAtEpochSeconds == null ||
                            completedRecord.otpPolicy.maxAttempts == null
                        )
                ) {
                    setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
                    return
                }
                // The used code is dropped, so the user has to enter a new one.
                val locked = completedRecord.copy(
                    phase = SelfPaymentPhase.OTP_REQUIRED,
                    pendingOtpCode = null,
                )
                if (save(locked)) {
                    mutableState.value = SelfPaymentState.OtpRequired(
                        localId = locked.localId,
                        amount = locked.amount,
                        policy = locked.otpPolicy,
                        resendAvailableAtEpochMillis = locked.otpResendAvailableAtEpochMillis,
                        lastResult = result.kind,
                        sessionId = locked.createIdempotencyKey,
                    )
                }
            }
            // Clears the code, the cooldown and the resend key, and cancels any delayed job. From
            // here only restartExpiredSession moves the payment on.
            PaymentResultKind.PAYMENT_SESSION_EXPIRED -> {
                val sessionExpired = completedRecord.copy(
                    phase = SelfPaymentPhase.SESSION_EXPIRED,
                    pendingOtpCode = null,
                    otpResendAvailableAtEpochMillis = null,
                    pendingResendIdempotencyKey = null,
                )
                if (save(sessionExpired)) {
                    retryJob?.cancel()
                    mutableState.value = SelfPaymentState.SessionExpired(
                        localId = sessionExpired.localId,
                        sessionId = sessionExpired.createIdempotencyKey,
                    )
                }
            }
            PaymentResultKind.PROCESSING -> {
                if (operation == RetryOperation.STATUS &&
                    record.phase == SelfPaymentPhase.OTP_REQUIRED &&
                    record.pendingOtpCode == null
                ) {
                    // Still waiting for the user's code: stay on the OTP step with the previous result.
                    val status = completedRecord.copy(
                        phase = SelfPaymentPhase.OTP_REQUIRED,
                        lastResult = record.lastResult,
                    )
                    if (save(status)) {
                        mutableState.value = SelfPaymentState.OtpRequired(
                            localId = status.localId,
                            amount = status.amount,
                            policy = status.otpPolicy,
                            resendAvailableAtEpochMillis = status.otpResendAvailableAtEpochMillis,
                            lastResult = status.lastResult,
                            sessionId = status.createIdempotencyKey,
                        )
                    }
                } else {
                    // Polling continues with backoff. Because retryAttempt carries over when the
                    // same kind repeats, each further PROCESSING answer waits longer.
                    scheduleRetry(
                        completedRecord.copy(phase = SelfPaymentPhase.POLLING_STATUS, pendingOtpCode = null),
                        RetryOperation.STATUS,
                        null,
                    )
                    return
                }
            }
            // Another purchase is blocking this one, so it is polled through the blocking ids
            // until that purchase resolves.
            PaymentResultKind.PRODUCT_PURCHASE_PENDING -> {
                scheduleRetry(
                    completedRecord.copy(phase = SelfPaymentPhase.BLOCKING_PURCHASE_STATUS, pendingOtpCode = null),
                    RetryOperation.BLOCKING_STATUS,
                    null,
                )
                return
            }
            // A campaign product is done once paid. Other products keep polling until fulfillment.
            PaymentResultKind.PAID -> {
                if (completedRecord.product.type == "campaign") {
                    completeCheckout(completedRecord)
                } else {
                    scheduleRetry(
                        completedRecord.copy(
                            phase = SelfPaymentPhase.PAID_AWAITING_FULFILLMENT,
                            pendingOtpCode = null,
                        ),
                        RetryOperation.STATUS,
                        null,
                    )
                    return
                }
            }
            PaymentResultKind.FULFILLED -> completeCheckout(completedRecord)
            // The record is saved with the conflict result and its resend key kept, then shown as
            // rejected.
            PaymentResultKind.IDEMPOTENCY_CONFLICT -> {
                if (save(completedRecord)) {
                    setRecoverable(completedRecord.localId, PaymentFailureReason.BUSINESS_REJECTED)
                }
            }
            // A closed checkout that holds a Google token stays in POLLING_STATUS so the proof is
            // kept.
            PaymentResultKind.CHECKOUT_CLOSED -> {
                if (completedRecord.hasGoogleProof()) {
                    retainGoogleProof(
                        completedRecord.copy(phase = SelfPaymentPhase.POLLING_STATUS),
                        PaymentFailureReason.BUSINESS_REJECTED,
                    )
                } else {
                    close(completedRecord.copy(pendingOtpCode = null), result.kind)
                }
            }
            PaymentResultKind.INVALID_RESPONSE -> {
                setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            }
            PaymentResultKind.SERVICE_INACTIVE -> {
                // A fresh create with no checkout state yet can fall back to another provider.
                val providerUnavailable = operation == RetryOperation.CREATE &&
                    record.phase == SelfPaymentPhase.CREATING &&
                    record.lastResult == PaymentResultKind.INVALID_RESPONSE &&
                    AndroidPaymentProviderPolicy.alternativeAfterServiceInactive(record.product, record.provider) != null &&
                    completedRecord.orderId == null &&
                    completedRecord.transactionId == null &&
                    completedRecord.blockingOrderId == null &&
                    completedRecord.blockingTransactionId == null &&
                    completedRecord.googlePlayContext == null &&
                    completedRecord.purchaseToken == null &&
                    completedRecord.pendingOtpCode == null &&
                    completedRecord.pendingResendIdempotencyKey == null
                // PROVIDER_UNAVAILABLE is a terminal phase, but resume still shows it as Closed
                // with Google Play offered.
                if (providerUnavailable) {
                    val unavailable = completedRecord.copy(
                        phase = SelfPaymentPhase.PROVIDER_UNAVAILABLE,
                    )
                    if (save(unavailable)) {
                        retryJob?.cancel()
                        retryJob = null
                        mutableState.value = SelfPaymentState.Closed(
                            localId = unavailable.localId,
                            result = result.kind,
                            canUseGooglePlay = true,
                        )
                    }
                } else {
                    if (completedRecord.hasGoogleProof()) {
                        retainGoogleProof(completedRecord, PaymentFailureReason.BUSINESS_REJECTED)
                    } else {
                        close(completedRecord.copy(pendingOtpCode = null), result.kind)
                    }
                }
            }
            else -> {
                // Any other kind ends the record, unless a Google token has to be kept.
                if (completedRecord.hasGoogleProof()) {
                    retainGoogleProof(completedRecord, PaymentFailureReason.BUSINESS_REJECTED)
                } else {
                    close(completedRecord.copy(pendingOtpCode = null), result.kind)
                }
            }
        }
    }

    // Returns the newest non-terminal record with the draft's payer, product and provider.
    private fun List<SelfPaymentRecord>.activeFor(draft: SelfPaymentDraft): SelfPaymentRecord? =
        this
            .filter { it.matches(draft) && it.phase !in TERMINAL_PHASES }
            .maxByOrNull { it.updatedAtEpochMillis }

    // Only acts when the account has a Google subscription record closed by CHECKOUT_CLOSED. It
    // then queries all owned purchases. The result is true when matchPurchases handled something,
    // or when the query failed and the failure was shown on that record.
    private suspend fun recoverLateClosedGoogleSubscription(accountId: String): Boolean {
        val records = recordsOrRecoverable() ?: return false
        val target = records
            .filter {
                it.payerAccountId == accountId &&
                    it.provider == PaymentProvider.GOOGLE_PLAY &&
                    it.product.storeProductType == StoreProductType.SUBSCRIPTION &&
                    it.phase == SelfPaymentPhase.CLOSED &&
                    it.lastResult == PaymentResultKind.CHECKOUT_CLOSED
            }
            .maxByOrNull { it.updatedAtEpochMillis }
            ?: return false
        return when (val result = googlePlay.queryPurchases()) {
            is SelfGooglePlayQueryResult.Success -> matchPurchases(result.purchases)
            is SelfGooglePlayQueryResult.Failure -> {
                setRecoverable(target.localId, result.reason.toPaymentFailure())
                true
            }
        }
    }

    // Terminal success: clears the token, the resend key and the retry data, cancels any delayed
    // job, and publishes Fulfilled.
    private fun completeCheckout(record: SelfPaymentRecord) {
        val next = record.copy(
            phase = SelfPaymentPhase.FULFILLED, purchaseToken = null,
            pendingResendIdempotencyKey = null, retryAttempt = 0, nextAttemptAtEpochMillis = null,
            updatedAtEpochMillis = nowMillis()
        )
        if (save(next)) { retryJob?.cancel(); retryJob=null; mutableState.value=SelfPaymentState.Fulfilled(next.localId) }
    }

    // Reads answers about another purchase that blocks this checkout.
    private suspend fun handleBlockingStatus(record: SelfPaymentRecord, result: BackendPaymentResult) {
        if (!result.matchesBlockingCheckout(record)) {
            setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            return
        }
        // When the answer names no product, the saved blockingProduct is used.
        val product = result.product ?: record.blockingProduct
        // A TMCELL campaign checkout that already went through continues as a regular status poll.
        if (record.provider == PaymentProvider.TMCELL && record.product.type == "campaign" && product == record.product &&
            result.kind in setOf(PaymentResultKind.PROCESSING, PaymentResultKind.PAID, PaymentResultKind.FULFILLED, PaymentResultKind.PRODUCT_ALREADY_OWNED)
        ) {
            // The saved blocking ids become the main ids, falling back to the answer's ids. The
            // blocking fields are cleared, and the answer is read again as a normal status poll.
            handleBackendResult(record.copy(
                phase = SelfPaymentPhase.POLLING_STATUS,
                orderId = record.blockingOrderId ?: result.orderId,
                transactionId = record.blockingTransactionId ?: result.transactionId,
                blockingOrderId = null, blockingTransactionId = null,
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
            // These numbers follow the declaration order of PaymentResultKind, so adding, removing
            // or reordering its entries changes which branch a kind takes. The two close groups
            // record PRODUCT_PURCHASE_PENDING instead of the answer's own kind.
            14, 19 -> close(next, PaymentResultKind.PRODUCT_PURCHASE_PENDING)
            0 -> setRecoverable(record.localId, PaymentFailureReason.INVALID_RESPONSE)
            21, 23 -> close(next, PaymentResultKind.PRODUCT_PURCHASE_PENDING)
            // These kinds keep the record in BLOCKING_PURCHASE_STATUS and poll again with backoff.
            // retryAttempt carries over only when the kind repeats.
            1, 2, 20 -> scheduleRetry(next.copy(phase = SelfPaymentPhase.BLOCKING_PURCHASE_STATUS), RetryOperation.BLOCKING_STATUS, null)
            else -> close(next, result.kind)
        }
    }

    // Unauthenticated is checked before retryable, so it is never retried. A retryable failure
    // repeats the same operation on the record as saved before the call, and honours any wait time
    // from the server.
    private suspend fun handleGatewayFailure(current: SelfPaymentRecord, result: PaymentGatewayResult.Failure, operation: RetryOperation) {
        when {
            result.code == ErrorCode.ERROR_CODE_UNAUTHENTICATED -> setRecoverable(current.localId, PaymentFailureReason.UNAUTHENTICATED)
            result.retryable -> scheduleRetry(current, operation, result.retryAfterSeconds)
            else -> setRecoverable(current.localId, PaymentFailureReason.BUSINESS_REJECTED)
        }
    }

    // Attempts 0 to 11 take FAST_BACKOFF_SECONDS[attempt] and later attempts take 900 s. Jitter is
    // clamped to 0.75–1.25, and a server wait time, cut to 0–86400 s, wins when it is longer. For
    // example, retryAttempt 2 with jitter 1.0 gives 30,000 ms; with a server wait of 45 s it gives
    // 45,000 ms, and 3 is saved as the next retryAttempt.
    private suspend fun scheduleRetry(current: SelfPaymentRecord, operation: RetryOperation, serverRetryAfterSeconds: Long?) {
        val nextAttempt = current.retryAttempt.inc()
        val base = if (current.retryAttempt < 12) FAST_BACKOFF_SECONDS[current.retryAttempt.coerceAtMost(FAST_BACKOFF_SECONDS.lastIndex)] else 900L
        val delayMillis = maxOf((base * 1_000L * jitter().coerceIn(0.75, 1.25)).roundToLong(), serverRetryAfterSeconds?.coerceAtLeast(0)?.coerceAtMost(86_400)?.times(1_000) ?: 0L)
        val attemptedAt = nowMillis()
        // Saving the target time lets resume after a restart wait only the remaining time, through
        // schedulePersistedResume.
        val next = current.copy(retryAttempt = nextAttempt, nextAttemptAtEpochMillis = attemptedAt + delayMillis, updatedAtEpochMillis = attemptedAt)
        if (!save(next)) return
        // paid is true only when the retried record is in PAID_AWAITING_FULFILLMENT.
        mutableState.value = SelfPaymentState.Pending(next.localId, next.phase == SelfPaymentPhase.PAID_AWAITING_FULFILLMENT)
        retryJob?.cancel()
        retryJob = scope.launch {
            sleeper(delayMillis)
            actionMutex.withLock {
                // The job re-reads the record and goes on only if createIdempotencyKey,
                // retryAttempt and nextAttemptAtEpochMillis still equal what it saved. Any later
                // save by another action makes the job stale, and it stops.
                val fresh = find(next.localId) ?: return@withLock
                if (!isCurrentAccount(fresh)) setRecoverable(fresh.localId, PaymentFailureReason.ACCOUNT_CHANGED)
                else if (fresh.createIdempotencyKey != next.createIdempotencyKey || fresh.retryAttempt != next.retryAttempt || fresh.nextAttemptAtEpochMillis != next.nextAttemptAtEpochMillis) return@withLock
                else when (operation) {
                    RetryOperation.CREATE -> create(fresh)
                    RetryOperation.CONFIRM -> when (fresh.provider) {
                        PaymentProvider.GOOGLE_PLAY -> confirmGooglePlay(fresh)
                        PaymentProvider.TMCELL -> confirmTmcell(fresh)
                    }
                    // A resend retry skips resendTmcell and sends the stored key directly, so the
                    // idempotency key stays the same.
                    RetryOperation.RESEND -> {
                        val tx = fresh.transactionId ?: return@withLock
                        val key = fresh.pendingResendIdempotencyKey ?: return@withLock
                        handleGatewayResult(fresh, backend.resendTmcell(tx, key, fresh.product), RetryOperation.RESEND)
                    }
                    RetryOperation.STATUS, RetryOperation.BLOCKING_STATUS -> pollStatus(fresh)
                }
            }
        }
    }


    // Used by resume when the saved next attempt lies in the future.
    private fun schedulePersistedResume(
        record: SelfPaymentRecord,
        waitMillis: Long,
    ) {
        // Pending is published right away, before the wait starts. paid is true
        // only for PAID_AWAITING_FULFILLMENT.
        mutableState.value = SelfPaymentState.Pending(
            localId = record.localId,
            paid = record.phase == SelfPaymentPhase.PAID_AWAITING_FULFILLMENT,
        )
        retryJob?.cancel()
        retryJob = scope.launch {
            sleeper(waitMillis)
            actionMutex.withLock {
                // Resume only if the stored record was not changed while waiting.
                val current = find(record.localId)
                if (
                    current != null &&
                    current.createIdempotencyKey == record.createIdempotencyKey &&
                    current.nextAttemptAtEpochMillis == record.nextAttemptAtEpochMillis
                ) {
                    // resume works out the wait again from nowMillis, so if the sleeper returned
                    // before the target time, the step is deferred again.
                    resume(current)
                }
            }
        }
    }

    // Marks the record terminal with the given result. If the save fails, the state stays
    // Recoverable.
    private fun close(
        record: SelfPaymentRecord,
        result: PaymentResultKind,
    ) {
        val closed = record.copy(
            phase = SelfPaymentPhase.CLOSED,
            lastResult = result,
            updatedAtEpochMillis = nowMillis(),
        )
        if (save(closed)) {
            mutableState.value = SelfPaymentState.Closed(
                localId = closed.localId,
                result = result,
            )
        }
    }

    // Keeps a record that holds a Google purchase token out of the terminal phases, so the token
    // is not lost. POLLING_STATUS is kept and any other phase becomes CONFIRMING, which resume
    // confirms again. The failure is shown as Recoverable.
    private fun retainGoogleProof(
        record: SelfPaymentRecord,
        failure: PaymentFailureReason,
    ) {
        val retained = record.copy(
            phase = if (record.phase == SelfPaymentPhase.POLLING_STATUS) {
                SelfPaymentPhase.POLLING_STATUS
            } else {
                SelfPaymentPhase.CONFIRMING
            },
            updatedAtEpochMillis = nowMillis(),
        )
        if (save(retained)) {
            setRecoverable(
                localId = retained.localId,
                failure = failure,
            )
        }
    }

    // A blank token does not count as proof of purchase.
    private fun SelfPaymentRecord.hasGoogleProof(): Boolean =
        provider == PaymentProvider.GOOGLE_PLAY &&
            !purchaseToken.isNullOrBlank()

    internal fun isCurrentAccount(record: SelfPaymentRecord): Boolean =
        record.payerAccountId == currentAccountId()

    private fun SelfPaymentRecord.matches(
        draft: SelfPaymentDraft,
    ): Boolean = let { record ->
        record.payerAccountId == draft.payerAccountId &&
            record.product == draft.product &&
            record.provider == draft.provider }

    // True for a TMCELL record waiting on the user in OTP_REQUIRED or SESSION_EXPIRED, with no
    // code, resend or scheduled attempt in flight.
    internal fun isPassiveTmcellSession(record: SelfPaymentRecord): Boolean =
        record.provider == PaymentProvider.TMCELL &&
            record.phase in setOf(
                SelfPaymentPhase.OTP_REQUIRED,
                SelfPaymentPhase.SESSION_EXPIRED,
            ) &&
            record.pendingOtpCode == null &&
            record.pendingResendIdempotencyKey == null &&
            record.nextAttemptAtEpochMillis == null

    // Idle, or Recoverable with a null localId, gives null. Otherwise the record is read back from
    // the store, so a record that was removed also gives null.
    private fun currentRecord(): SelfPaymentRecord? =
        when (val current = mutableState.value) {
            SelfPaymentState.Idle -> null
            is SelfPaymentState.Creating -> current.localId
            is SelfPaymentState.StoreReady -> current.localId
            is SelfPaymentState.AwaitingStore -> current.localId
            is SelfPaymentState.OtpRequired -> current.localId
            is SelfPaymentState.Pending -> current.localId
            is SelfPaymentState.Fulfilled -> current.localId
            is SelfPaymentState.AlreadyOwned -> current.localId
            is SelfPaymentState.SessionExpired -> current.localId
            is SelfPaymentState.Closed -> current.localId
            is SelfPaymentState.Redirected -> current.localId
            is SelfPaymentState.Recoverable -> current.localId
        }?.let(::find)

    // An empty store gives an empty list. An unreadable store gives null after publishing
    // Recoverable with no localId, so callers only need to stop.
    private fun recordsOrRecoverable(): List<SelfPaymentRecord>? =
        when (val result = store.read()) {
            SelfPaymentStoreReadResult.Empty -> emptyList()
            is SelfPaymentStoreReadResult.Ready -> result.records
            is SelfPaymentStoreReadResult.Unreadable -> {
                setRecoverable(
                    localId = null,
                    failure = PaymentFailureReason.JOURNAL_UNAVAILABLE,
                )
                null
            }
        }

    // Any exception from upsert becomes Recoverable with JOURNAL_UNAVAILABLE and a false return.
    // Callers return on false, so the step stops in that state before any network call.
    internal fun save(record: SelfPaymentRecord): Boolean =
        try {
            store.upsert(record)
            true
        } catch (_: Exception) {
            setRecoverable(
                localId = record.localId,
                failure = PaymentFailureReason.JOURNAL_UNAVAILABLE,
            )
            false
        }

    // Changes only the published state. The saved record and its phase stay as they are, so
    // retry() later continues from the saved phase.
    internal fun setRecoverable(
        localId: String?,
        failure: PaymentFailureReason,
    ) {
        mutableState.value = SelfPaymentState.Recoverable(
            localId = localId,
            reason = failure,
        )
    }

    // UNKNOWN is treated as the store being unavailable, the same as service and billing outages.
    internal fun SelfGooglePlayFailure.toPaymentFailure(): PaymentFailureReason =
        when (this) {
            SelfGooglePlayFailure.SERVICE_UNAVAILABLE,
            SelfGooglePlayFailure.BILLING_UNAVAILABLE,
            -> PaymentFailureReason.STORE_UNAVAILABLE

            SelfGooglePlayFailure.PRODUCT_UNAVAILABLE ->
                PaymentFailureReason.PRODUCT_UNAVAILABLE

            SelfGooglePlayFailure.INVALID_BACKEND_CONTEXT,
            SelfGooglePlayFailure.DEVELOPER_ERROR,
            -> PaymentFailureReason.INVALID_STORE_CONTEXT

            SelfGooglePlayFailure.UNKNOWN ->
                PaymentFailureReason.STORE_UNAVAILABLE
        }

    // Field by field, the new value wins when present, and retryAfterSeconds counts as missing
    // when it is zero or negative. For example, a new attemptsLeft of null with a saved 2 gives 2.
    private fun OtpPolicy.mergeMissingFrom(previous: OtpPolicy): OtpPolicy =
        OtpPolicy(
            expiresAtEpochSeconds = expiresAtEpochSeconds ?: previous.expiresAtEpochSeconds,
            maxAttempts = maxAttempts ?: previous.maxAttempts,
            attemptsLeft = attemptsLeft ?: previous.attemptsLeft,
            resendsLeft = resendsLeft ?: previous.resendsLeft,
            retryAfterSeconds = retryAfterSeconds.takeIf { it > 0 } ?: previous.retryAfterSeconds,
        )

    // An id conflicts only when both sides have it and the values differ; a missing value on
    // either side passes. The product is not compared for PRODUCT_PURCHASE_PENDING, where the
    // answer names the blocking product.
    private fun BackendPaymentResult.matchesKnownCheckout(
        record: SelfPaymentRecord,
    ): Boolean = let { checkout ->
        (checkout.kind == PaymentResultKind.PRODUCT_PURCHASE_PENDING ||
            checkout.product == null ||
            checkout.product == record.product) &&
            (checkout.orderId == null || record.orderId == null || checkout.orderId == record.orderId) &&
            (checkout.transactionId == null || record.transactionId == null || checkout.transactionId == record.transactionId) &&
            (checkout.blockingOrderId == null || record.blockingOrderId == null || checkout.blockingOrderId == record.blockingOrderId) &&
            (checkout.blockingTransactionId == null || record.blockingTransactionId == null || checkout.blockingTransactionId == record.blockingTransactionId) &&
            (checkout.googlePlayContext == null || record.googlePlayContext == null || checkout.googlePlayContext == record.googlePlayContext) }

    // The answer's plain ids and blocking ids are both compared against the record's blocking ids,
    // and its product against blockingProduct. Missing values pass.
    private fun BackendPaymentResult.matchesBlockingCheckout(
        record: SelfPaymentRecord,
    ): Boolean = let { checkout ->
        (checkout.product == null || record.blockingProduct == null || checkout.product == record.blockingProduct) &&
            (checkout.orderId == null || record.blockingOrderId == null || checkout.orderId == record.blockingOrderId) &&
            (checkout.blockingOrderId == null || record.blockingOrderId == null || checkout.blockingOrderId == record.blockingOrderId) &&
            (checkout.transactionId == null || record.blockingTransactionId == null || checkout.transactionId == record.blockingTransactionId) &&
            (checkout.blockingTransactionId == null || record.blockingTransactionId == null || checkout.blockingTransactionId == record.blockingTransactionId) }

    private companion object {
        const val FAST_RETRY_LIMIT = 12
        const val MAX_SERVER_RETRY_SECONDS = 86_400L
        const val SLOW_RETRY_SECONDS = 900L

        /**
         * activeFor and the resume lookups skip these phases. PROVIDER_UNAVAILABLE and
         * FALLBACK_SELECTED count as finished here even though resume can still show them.
         */
        val TERMINAL_PHASES = setOf(
            SelfPaymentPhase.FULFILLED,
            SelfPaymentPhase.CLOSED,
            SelfPaymentPhase.PROVIDER_UNAVAILABLE,
            SelfPaymentPhase.FALLBACK_SELECTED
        )
        /**
         * Together with a positive retryAfterSeconds, these kinds set the resend cooldown.
         */
        val OTP_RESULTS = setOf(
            PaymentResultKind.OTP_SENT,
            PaymentResultKind.OTP_INVALID,
            PaymentResultKind.OTP_EXPIRED,
            PaymentResultKind.OTP_EXHAUSTED,
            PaymentResultKind.OTP_SEND_FAILED,
            PaymentResultKind.OTP_RESEND_TOO_SOON,
            PaymentResultKind.OTP_RESEND_EXHAUSTED
        )
        /**
         * After any of these results, submitOtp ignores new codes.
         */
        val INVALID_OTP_RESULTS = setOf(
            PaymentResultKind.OTP_EXPIRED,
            PaymentResultKind.OTP_EXHAUSTED,
            PaymentResultKind.OTP_SEND_FAILED
        )
        /**
         * Once one of these results has been seen, a later session expiry is refused.
         */
        val CHARGE_STARTED_RESULTS = setOf(
            PaymentResultKind.PROCESSING,
            PaymentResultKind.PAID,
            PaymentResultKind.FULFILLED
        )
        /**
         * Indexed by retryAttempt: twelve steps rising from 5 s to 900 s.
         */
        val FAST_BACKOFF_SECONDS = longArrayOf(5, 15, 30, 60, 120, 180, 300, 300, 600, 600, 900, 900)
        /**
         * matches requires the whole string to fit, so a code must be exactly five digits from 0
         * to 9.
         */
        val OTP_PATTERN = Regex("[0-9]{5}")
    }
}
