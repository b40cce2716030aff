/*
 * Drives a premium purchase made before sign-in through a stored record whose PreAuthPremiumPhase
 * moves from asking the backend for a context, to preparing and launching Google Play, matching
 * the returned purchase, confirming it with the backend, polling its status, and finally holding
 * it active until the OTP step removes it. Phase changes are written through store before the
 * matching PreAuthPremiumProcessorState is published, and a failed write stops the step with a
 * journal-unreadable state. Public actions and delayed retries take actionMutex and re-read the
 * record by localId before acting, while billing updates arrive through a collector started in
 * init. Failures either schedule a backoff retry stored in nextAttemptAtEpochMillis or park the
 * record in REQUIRES_RECOVERY, READY_TO_PURCHASE or AWAITING_GOOGLE_PLAY, and resumeRecord picks
 * the next step from the phase on retry or foreground.
 */
package org.elvefen.authv2.data

import android.app.Activity

import java.util.Locale
import java.util.UUID

import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.elvefen.authv2.data.PreAuthPremiumPhase.ACTIVE_AWAITING_OTP
import org.elvefen.authv2.data.PreAuthPremiumPhase.AWAITING_GOOGLE_PLAY
import org.elvefen.authv2.data.PreAuthPremiumPhase.BEGINNING
import org.elvefen.authv2.data.PreAuthPremiumPhase.CONFIRMING
import org.elvefen.authv2.data.PreAuthPremiumPhase.PENDING_GOOGLE_PLAY
import org.elvefen.authv2.data.PreAuthPremiumPhase.POLLING_STATUS
import org.elvefen.authv2.data.PreAuthPremiumPhase.READY_TO_PURCHASE
import org.elvefen.authv2.data.PreAuthPremiumPhase.REQUIRES_RECOVERY
import org.elvefen.authv2.domain.GooglePlayPurchaseContext
import org.elvefen.authv2.domain.PremiumBeginOutcome
import org.elvefen.authv2.domain.PremiumPurchaseOutcome
import org.elvefen.authv2.domain.PremiumPurchaseStatus

/**
 * Serialized controller that drives pre-auth premium purchase steps through the backend and
 * Google Play, and reports an active premium context for the OTP step.
 */
class DefaultPreAuthPremiumPurchaseProcessor(
    private val store: PreAuthPremiumPurchaseStore,
    private val backend: PreAuthPremiumGateway,
    private val googlePlay: PreAuthGooglePlayBillingGateway,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val idGenerator: () -> String = {
        UUID.randomUUID().toString().lowercase(Locale.ROOT)
    },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val jitter: () -> Double = { Random.nextDouble(0.8, 1.2) },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : PreAuthPremiumPurchaseProcessor {
    // Held across each public action and each delayed resume so their record reads, phase checks
    // and writes do not interleave; Mutex is not reentrant, so code already inside withLock calls
    // the private helpers directly and launches new coroutines for anything that must lock again.
    private val actionMutex = Mutex()
    // Latest status for the UI; as a StateFlow it keeps only the newest value, so several
    // assignments made within one step may reach a collector as just the last one.
    private val mutableState = MutableStateFlow<PreAuthPremiumProcessorState>(PreAuthPremiumProcessorState.Idle)
    // One-shot requests for the UI, here only LaunchGooglePlay; with no replay an effect emitted
    // while nobody collects is dropped, and the extra buffer lets emit return without waiting
    // while up to four are undelivered.
    private val mutableEffects = MutableSharedFlow<PreAuthPremiumProcessorEffect>(extraBufferCapacity = 4)

    override val state: StateFlow<PreAuthPremiumProcessorState> = mutableState.asStateFlow()
    override val effects: Flow<PreAuthPremiumProcessorEffect> = mutableEffects.asSharedFlow()

    init {
        // Starts collecting right away in the calling thread, so the subscription to
        // googlePlay.updates exists before the constructor returns instead of whenever the IO
        // dispatcher first runs it.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            googlePlay.updates.collect { update -> handleBillingUpdate(update) }
        }
    }

    // Returns at once and does the work on scope. Reuses the newest record for this phone, so a
    // repeat call resumes the existing purchase instead of starting a second one; with no record
    // it saves a fresh draft, and with a different OTP provider it rebinds the record. The chosen
    // record is resumed as user-initiated, which skips any stored backoff time.
    override fun startPurchase(phoneE164: String, otpProviderId: String) {
        scope.launch {
            actionMutex.withLock {
                // An unsupported provider ends the call with no state change and no effect.
                if (otpProviderId !in SUPPORTED_PREMIUM_OTP_PROVIDER_IDS) return@withLock
                // Null means the journal could not be read, and recordsOrRecoverable has already
                // published that state.
                val records = recordsOrRecoverable() ?: return@withLock
                val existing = records
                    .filter { it.phoneE164 == phoneE164 }
                    .maxByOrNull { it.updatedAtEpochMillis }
                // Each branch yields null when its save fails; save has then published the
                // failure, so the elvis below only stops the call.
                val record = when {
                    existing == null -> newDraft(phoneE164, otpProviderId)
                    existing.otpProviderId == otpProviderId -> existing
                    else -> {
                        // OTP provider changed: rebind the existing record to the new provider.
                        val rebound = existing.copy(
                            updatedAtEpochMillis = nowMillis(),
                            otpProviderId = otpProviderId,
                        )
                        if (save(rebound)) rebound else null
                    }
                } ?: return@withLock
                resumeRecord(record, userInitiated = true)
            }
        }
    }

    // Suspends in the caller's coroutine until the lock is free. Drops the record only while it is
    // ACTIVE_AWAITING_OTP and then returns the state to Idle; in any other phase the call does
    // nothing, and a failed removal leaves the journal-unreadable state that remove sets.
    override suspend fun completeAfterOtpRequested(localId: String) {
        actionMutex.withLock {
            val record = find(localId) ?: return@withLock
            if (record.phase == ACTIVE_AWAITING_OTP && remove(localId, record.phoneE164)) {
                mutableState.value = PreAuthPremiumProcessorState.Idle
            }
        }
    }

    // Runs on the main dispatcher so googlePlay.launch gets the Activity on the UI thread. Acts
    // only on a record in READY_TO_PURCHASE, so a second call after the first launch has moved the
    // phase does nothing.
    override fun launchGooglePlay(activity: Activity, localId: String) {
        scope.launch(Dispatchers.Main) {
            actionMutex.withLock {
                val record = find(localId) ?: return@withLock
                if (record.phase != READY_TO_PURCHASE) return@withLock
                // Saved before launching so that, if no result arrives, a later resume finds
                // AWAITING_GOOGLE_PLAY and queries Google Play for the purchase.
                val awaitingStoreLaunch = record.copy(
                    phase = AWAITING_GOOGLE_PLAY,
                    updatedAtEpochMillis = nowMillis(),
                )
                if (!save(awaitingStoreLaunch)) return@withLock
                when (val result = googlePlay.launch(activity, localId)) {
                    GooglePlayLaunchResult.Launched -> {
                        // Built from the original record; only phase and timestamp differ from the
                        // saved AWAITING_GOOGLE_PLAY copy.
                        val pending = record.copy(
                            phase = PENDING_GOOGLE_PLAY,
                            updatedAtEpochMillis = nowMillis(),
                        )
                        if (save(pending)) {
                            mutableState.value = PreAuthPremiumProcessorState.Pending(
                                localId = localId,
                                phoneE164 = record.phoneE164,
                            )
                        }
                    }
                    // Returning to READY_TO_PURCHASE lets retry prepare and relaunch the store.
                    GooglePlayLaunchResult.UserCancelled -> {
                        markStoreRetryable(record, PreAuthPremiumRecoveryReason.PURCHASE_CANCELLED)
                    }
                    GooglePlayLaunchResult.ItemAlreadyOwned -> {
                        // MATCHED means matchPurchases already moved the record on, and FAILED
                        // means queryAndMatchPurchases already marked billing recovery, so only
                        // EMPTY is handled here.
                        if (queryAndMatchPurchases() == PurchaseQueryOutcome.EMPTY) {
                            // The ownership query found no purchase matching this record.
                            markRecoverable(record, PreAuthPremiumRecoveryReason.RESPONSE_MISMATCH)
                        }
                    }
                    is GooglePlayLaunchResult.Failure -> {
                        // Parks the record in AWAITING_GOOGLE_PLAY, so the next user-initiated
                        // resume queries purchases first.
                        markBillingRecovery(record, result.reason.toRecoveryReason())
                    }
                }
            }
        }
    }

    // Resumes as user-initiated, ignoring nextAttemptAtEpochMillis, so the user can skip a pending
    // backoff wait; an unknown localId does nothing.
    override fun retry(localId: String) {
        scope.launch {
            actionMutex.withLock {
                val record = find(localId) ?: return@withLock
                resumeRecord(record, userInitiated = true)
            }
        }
    }

    // Catches up on every stored record after the app returns: background phases continue on their
    // own, while phases that need the user only publish a state.
    override fun onForeground() {
        scope.launch {
            actionMutex.withLock {
                // Nothing is created here, unlike startPurchase, so an empty journal ends the
                // call.
                val records = recordsOrRecoverable() ?: return@withLock
                if (records.isEmpty()) return@withLock
                // Query Google Play first when any record already has a store purchase context.
                if (records.any { it.productId != null && it.obfuscatedExternalAccountId != null }) {
                    // Matching first can move records to PENDING_GOOGLE_PLAY, or to CONFIRMING and
                    // confirm them, before the loop below reads their phases.
                    queryAndMatchPurchases()
                }
                // Oldest first, so later records overwrite the state set for earlier ones; each
                // record is re-read because the query or an earlier iteration may have changed or
                // replaced it.
                records.sortedBy { it.updatedAtEpochMillis }.forEach { candidate ->
                    val record = find(candidate.localId) ?: return@forEach
                    when (record.phase) {
                        BEGINNING, CONFIRMING, POLLING_STATUS, ACTIVE_AWAITING_OTP -> {
                            // userInitiated = false keeps stored backoff times and stops begin
                            // from requesting a store launch.
                            resumeRecord(record, userInitiated = false)
                        }
                        AWAITING_GOOGLE_PLAY,
                        PENDING_GOOGLE_PLAY -> {
                            // These phases are not resumed in the background; a user retry later
                            // queries purchases through resumeRecord.
                            mutableState.value = if (record.phase == PENDING_GOOGLE_PLAY) {
                                PreAuthPremiumProcessorState.Pending(record.localId, record.phoneE164)
                            } else {
                                PreAuthPremiumProcessorState.Recoverable(
                                    record.localId,
                                    record.phoneE164,
                                    PreAuthPremiumRecoveryReason.UNKNOWN,
                                )
                            }
                        }
                        READY_TO_PURCHASE,
                        REQUIRES_RECOVERY -> {
                            // The record waits for the user to retry; nothing launches the store
                            // from the background.
                            mutableState.value = PreAuthPremiumProcessorState.Recoverable(
                                localId = record.localId,
                                phoneE164 = record.phoneE164,
                                reason = PreAuthPremiumRecoveryReason.UNKNOWN,
                            )
                        }
                    }
                }
            }
        }
    }

    // Chooses the next step from the record's phase. Background resumes honour a future
    // nextAttemptAtEpochMillis by sleeping for the remaining time, while user-initiated ones
    // proceed at once; READY_TO_PURCHASE, REQUIRES_RECOVERY and a replay from the Google Play
    // phases only advance when userInitiated is true.
    private suspend fun resumeRecord(
        record: PreAuthPremiumPurchaseRecord,
        userInitiated: Boolean,
    ) {
        // Example: nextAttemptAt = now + 5_000 on a foreground resume schedules a 5_000 ms sleep
        // and returns; on a user retry the check is skipped.
        record.nextAttemptAtEpochMillis
            ?.takeIf { !userInitiated && it > nowMillis() }
            ?.let { nextAttemptAt ->
                schedulePersistedResume(record, nextAttemptAt - nowMillis())
                return
            }
        when (record.phase) {
            BEGINNING -> {
                // Only a user-initiated begin may go on to prepare and request the store launch.
                begin(record, allowStoreLaunch = userInitiated)
            }
            READY_TO_PURCHASE -> {
                if (userInitiated) prepareAndRequestLaunch(record)
            }
            AWAITING_GOOGLE_PLAY,
            PENDING_GOOGLE_PLAY -> {
                // A MATCHED result has already advanced the record, and FAILED has already parked
                // it for billing recovery.
                val queryOutcome = queryAndMatchPurchases()
                if (queryOutcome == PurchaseQueryOutcome.EMPTY && userInitiated) {
                    // No matching purchase: return to ready and relaunch on the user's request.
                    val readyToReplay = record.copy(
                        phase = READY_TO_PURCHASE,
                        updatedAtEpochMillis = nowMillis(),
                    )
                    if (save(readyToReplay)) prepareAndRequestLaunch(readyToReplay)
                }
            }
            CONFIRMING -> confirm(record)
            POLLING_STATUS -> pollStatus(record)
            ACTIVE_AWAITING_OTP -> {
                // Republishes the active context without touching the store; the record stays
                // until completeAfterOtpRequested removes it.
                mutableState.value = PreAuthPremiumProcessorState.ActiveAwaitingOtp(
                    localId = record.localId,
                    phoneE164 = record.phoneE164,
                    otpProviderId = record.otpProviderId,
                )
            }
            REQUIRES_RECOVERY -> {
                if (!userInitiated) return
                // Checked in order, so a stored purchase token wins even past the deadline: a
                // token confirms, a purchase id with a live deadline polls, a passed deadline
                // without a token gets a new context, and anything else begins afresh with the
                // retry count cleared.
                when {
                    record.purchaseToken != null -> {
                        // The copy is not saved here; confirm saves it with phase CONFIRMING once
                        // its three inputs are checked.
                        confirm(record.copy(phase = CONFIRMING))
                    }
                    record.purchaseId != null && !isExpired(record) -> {
                        pollStatus(record.copy(phase = POLLING_STATUS))
                    }
                    isExpired(record) -> {
                        // The backend context is past its deadline; start over with a new one.
                        restartExpired(record, allowStoreLaunch = true)
                    }
                    else -> {
                        // The record keeps its beginIdempotencyKey, so the backend receives the
                        // same key as the earlier begin attempts.
                        begin(
                            record.copy(
                                phase = BEGINNING,
                                retryAttempt = 0,
                                nextAttemptAtEpochMillis = null,
                            ),
                            allowStoreLaunch = true,
                        )
                    }
                }
            }
        }
    }

    // takeIf(::save) uses save as the filter, so the draft is returned only if it was written and
    // a failed write yields null.
    private fun newDraft(
        phoneE164: String,
        otpProviderId: String,
    ): PreAuthPremiumPurchaseRecord? = createDraft(phoneE164, otpProviderId).takeIf(::save)

    // Each draft gets two separate generated ids: its localId and the key sent with its begin
    // call.
    private fun createDraft(phoneE164: String, otpProviderId: String): PreAuthPremiumPurchaseRecord =
        PreAuthPremiumPurchaseRecord(
            localId = idGenerator(),
            phoneE164 = phoneE164,
            beginIdempotencyKey = idGenerator(),
            updatedAtEpochMillis = nowMillis(),
            otpProviderId = otpProviderId,
        )

    // Asks the backend for a purchase context using the record's beginIdempotencyKey.
    // expiredContextRestartCount counts how many new drafts an expired context has already caused
    // in this chain and is passed to restartExpired to bound it.
    private suspend fun begin(
        record: PreAuthPremiumPurchaseRecord,
        allowStoreLaunch: Boolean,
        expiredContextRestartCount: Int = 0,
    ) {
        mutableState.value = PreAuthPremiumProcessorState.Starting(record.localId, record.phoneE164)
        when (val result = backend.begin(record.phoneE164, record.beginIdempotencyKey)) {
            is PremiumGatewayResult.Failure -> {
                handleNetworkFailure(record, result, allowStoreLaunch)
            }
            is PremiumGatewayResult.Success -> when (val outcome = result.value) {
                // The backend reports premium already active, so the store is skipped.
                PremiumBeginOutcome.AlreadyActive -> activate(record)
                PremiumBeginOutcome.InvalidResponse -> {
                    markRecoverable(record, PreAuthPremiumRecoveryReason.INVALID_CONTEXT)
                }
                is PremiumBeginOutcome.StoreRequired -> {
                    val context = outcome.context
                    // toGooglePlayContext later needs all five of these context fields to be
                    // present.
                    val ready = record.copy(
                        purchaseId = context.purchaseId,
                        productId = context.productId,
                        basePlanId = context.basePlanId,
                        confirmationDeadlineEpochSeconds = context.confirmationDeadlineEpochSeconds,
                        obfuscatedExternalAccountId = context.obfuscatedExternalAccountId,
                        phase = READY_TO_PURCHASE,
                        updatedAtEpochMillis = nowMillis(),
                    )
                    if (!save(ready)) return
                    // A context that arrives already past its deadline is replaced at once;
                    // starting from count 0, one replacement is tried and a second expired context
                    // is marked EXPIRED.
                    if (isExpired(ready)) {
                        restartExpired(ready, allowStoreLaunch, expiredContextRestartCount)
                    } else if (allowStoreLaunch) {
                        prepareAndRequestLaunch(ready)
                    } else {
                        // Background begins stop here with a saved READY_TO_PURCHASE record,
                        // leaving the store launch to the user's retry.
                        mutableState.value = PreAuthPremiumProcessorState.Recoverable(
                            localId = ready.localId,
                            phoneE164 = ready.phoneE164,
                            reason = PreAuthPremiumRecoveryReason.UNKNOWN,
                        )
                    }
                }
            }
        }
    }

    // Reads the whole journal on each call, so the result reflects writes made earlier in the same
    // step; null means the id is absent or the journal is unreadable.
    private fun find(localId: String): PreAuthPremiumPurchaseRecord? =
        recordsOrRecoverable()?.firstOrNull { it.localId == localId }

    // Checks that the record forms a full Google Play context and is not expired, prepares the
    // product, then asks the UI to launch through a LaunchGooglePlay effect; the phase stays
    // READY_TO_PURCHASE until launchGooglePlay runs.
    private suspend fun prepareAndRequestLaunch(record: PreAuthPremiumPurchaseRecord) {
        val context = record.toGooglePlayContext() ?: run {
            markRecoverable(record, PreAuthPremiumRecoveryReason.INVALID_CONTEXT)
            return
        }
        // Restarts with count 0, whereas begin passes its own count.
        if (isExpired(record)) {
            restartExpired(record, allowStoreLaunch = true)
            return
        }
        mutableState.value = PreAuthPremiumProcessorState.Starting(record.localId, record.phoneE164)
        when (val result = googlePlay.prepare(record.localId, context)) {
            is GooglePlayPrepareResult.Failure -> {
                markStoreRetryable(record, result.reason.toRecoveryReason())
            }
            is GooglePlayPrepareResult.Ready -> {
                mutableState.value = PreAuthPremiumProcessorState.AwaitingStore(
                    localId = record.localId,
                    phoneE164 = record.phoneE164,
                    localizedPrice = result.localizedPrice,
                )
                // The effect carries the same localId that launchGooglePlay checks against the
                // stored record.
                mutableEffects.emit(
                    PreAuthPremiumProcessorEffect.LaunchGooglePlay(
                        localId = record.localId,
                        phoneE164 = record.phoneE164,
                    ),
                )
            }
        }
    }

    // Handles pushes from the billing gateway. Only purchase lists identify records themselves;
    // the other updates act on the record named by the current state, through currentRecord.
    private suspend fun handleBillingUpdate(update: GooglePlayBillingUpdate) {
        when (update) {
            is GooglePlayBillingUpdate.Purchases -> matchPurchases(update.purchases)
            GooglePlayBillingUpdate.ItemAlreadyOwned -> {
                // Read before the query, because the query may change the state that currentRecord
                // relies on.
                val record = currentRecord()
                if (queryAndMatchPurchases() == PurchaseQueryOutcome.EMPTY && record != null) {
                    markRecoverable(record, PreAuthPremiumRecoveryReason.RESPONSE_MISMATCH)
                }
            }
            GooglePlayBillingUpdate.UserCancelled -> {
                // A cancel returns the record to READY_TO_PURCHASE so it can be relaunched.
                currentRecord()?.let { markStoreRetryable(it, PreAuthPremiumRecoveryReason.PURCHASE_CANCELLED) }
            }
            is GooglePlayBillingUpdate.Failure -> {
                currentRecord()?.let { markBillingRecovery(it, update.reason.toRecoveryReason()) }
            }
        }
    }

    // Queries owned purchases and matches them against stored records. On failure the current
    // record is parked for billing recovery before FAILED is returned, so callers need not mark it
    // themselves.
    private suspend fun queryAndMatchPurchases(): PurchaseQueryOutcome {
        return when (val result = googlePlay.queryPurchases()) {
            is GooglePlayQueryResult.Success -> {
                if (matchPurchases(result.purchases)) {
                    PurchaseQueryOutcome.MATCHED
                } else {
                    PurchaseQueryOutcome.EMPTY
                }
            }
            is GooglePlayQueryResult.Failure -> {
                currentRecord()?.let { markBillingRecovery(it, result.reason.toRecoveryReason()) }
                PurchaseQueryOutcome.FAILED
            }
        }
    }

    private suspend fun matchPurchases(purchases: List<GooglePlayPurchase>): Boolean {
        val records = recordsOrRecoverable() ?: return false
        var matchedAny = false
        records.forEach { beforeLaunch ->
            val expectedProduct = beforeLaunch.productId ?: return@forEach
            val expectedAccount = beforeLaunch.obfuscatedExternalAccountId ?: return@forEach
            // Example: two purchases for the product and account at times 100 and 250 pick the one
            // at 250.
            val purchase = purchases
                .filter {
                    expectedProduct in it.products &&
                        it.obfuscatedAccountId == expectedAccount
                }
                .maxByOrNull { it.purchaseTimeEpochMillis }
                ?: return@forEach
            matchedAny = true
            when (purchase.state) {
                GooglePlayPurchaseState.PENDING -> {
                    // A pending payment on an expired context is marked EXPIRED instead of being
                    // left pending.
                    if (isExpired(beforeLaunch)) {
                        markRecoverable(beforeLaunch, PreAuthPremiumRecoveryReason.EXPIRED)
                    } else {
                        val pending = beforeLaunch.copy(
                            phase = PENDING_GOOGLE_PLAY,
                            updatedAtEpochMillis = nowMillis(),
                        )
                        if (save(pending)) {
                            mutableState.value = PreAuthPremiumProcessorState.Pending(
                                pending.localId,
                                pending.phoneE164,
                            )
                        }
                    }
                }
                GooglePlayPurchaseState.PURCHASED -> {
                    // Confirm needs a token, so a blank one is treated as a response that does not
                    // fit the record.
                    if (purchase.purchaseToken.isBlank()) {
                        markRecoverable(beforeLaunch, PreAuthPremiumRecoveryReason.RESPONSE_MISMATCH)
                    } else {
                        val token = purchase.purchaseToken
                        // Reusing an existing confirm key makes a repeated match send the same
                        // idempotency key to backend.confirm.
                        val key = beforeLaunch.confirmIdempotencyKey ?: idGenerator()
                        // Retry counters are reset so confirmation starts its own backoff sequence
                        // from the first table entry.
                        val confirming = beforeLaunch.copy(
                            purchaseToken = token,
                            confirmIdempotencyKey = key,
                            phase = CONFIRMING,
                            retryAttempt = 0,
                            nextAttemptAtEpochMillis = null,
                            updatedAtEpochMillis = nowMillis(),
                        )
                        if (save(confirming)) confirm(confirming)
                    }
                }
                GooglePlayPurchaseState.UNSPECIFIED -> {
                    // Returning to READY_TO_PURCHASE lets the user relaunch.
                    markStoreRetryable(beforeLaunch, PreAuthPremiumRecoveryReason.RESPONSE_MISMATCH)
                }
            }
        }
        return matchedAny
    }

    // Sends the stored purchase id, token and confirm key to the backend, and any of the three
    // missing marks INVALID_CONTEXT. The CONFIRMING copy is saved before the call, so a resume
    // after an interrupted request runs confirm again.
    private suspend fun confirm(record: PreAuthPremiumPurchaseRecord) {
        val purchaseId = record.purchaseId
        val purchaseToken = record.purchaseToken
        val confirmKey = record.confirmIdempotencyKey
        if (purchaseId == null || purchaseToken == null || confirmKey == null) {
            markRecoverable(record, PreAuthPremiumRecoveryReason.INVALID_CONTEXT)
            return
        }
        val confirming = record.copy(
            phase = CONFIRMING,
            updatedAtEpochMillis = nowMillis(),
        )
        if (!save(confirming)) return
        mutableState.value = PreAuthPremiumProcessorState.Processing(record.localId, record.phoneE164)
        // Network failures go to backoff without a store launch; answers go through
        // handlePurchaseOutcome with the saved copy.
        when (val result = backend.confirm(purchaseId, purchaseToken, confirmKey)) {
            is PremiumGatewayResult.Failure -> handleNetworkFailure(confirming, result, allowStoreLaunch = false)
            is PremiumGatewayResult.Success -> handlePurchaseOutcome(confirming, result.value)
        }
    }

    // Asks the backend for the status of the record's purchase. Only contexts without a token are
    // stopped by the deadline.
    private suspend fun pollStatus(record: PreAuthPremiumPurchaseRecord) {
        val purchaseId = record.purchaseId ?: run {
            markRecoverable(record, PreAuthPremiumRecoveryReason.INVALID_CONTEXT)
            return
        }
        if (isUnpaidContextExpired(record)) {
            // An unpaid context past its confirmation deadline cannot be polled any further.
            markRecoverable(record, PreAuthPremiumRecoveryReason.EXPIRED)
            return
        }
        val polling = record.copy(
            phase = POLLING_STATUS,
            updatedAtEpochMillis = nowMillis(),
        )
        // Saving POLLING_STATUS first makes a later resume come back to polling.
        if (!save(polling)) return
        mutableState.value = PreAuthPremiumProcessorState.Processing(record.localId, record.phoneE164)
        when (val result = backend.status(purchaseId)) {
            is PremiumGatewayResult.Failure -> handleNetworkFailure(polling, result, allowStoreLaunch = false)
            is PremiumGatewayResult.Success -> handlePurchaseOutcome(polling, result.value)
        }
    }

    // Turns a confirm or status answer into the next step. Answers that are not Known, or that
    // name a different purchase than the record, go to recovery; ACTIVE activates, PENDING and
    // PROCESSING poll again after backoff, and INACTIVE ends in recovery.
    private suspend fun handlePurchaseOutcome(
        record: PreAuthPremiumPurchaseRecord,
        outcome: PremiumPurchaseOutcome,
    ) {
        if (outcome !is PremiumPurchaseOutcome.Known) {
            markRecoverable(record, PreAuthPremiumRecoveryReason.INVALID_CONTEXT)
            return
        }
        // A record without a purchaseId accepts any purchase id in the answer.
        if (record.purchaseId != null && outcome.purchaseId != record.purchaseId) {
            markRecoverable(record, PreAuthPremiumRecoveryReason.RESPONSE_MISMATCH)
            return
        }
        when (outcome.status) {
            PremiumPurchaseStatus.ACTIVE -> {
                activate(record)
            }
            PremiumPurchaseStatus.PENDING,
            PremiumPurchaseStatus.PROCESSING -> {
                // Even after a confirm, later checks use status polling; no server delay is given,
                // so only the backoff table sets the wait.
                scheduleRetry(
                    record.copy(phase = POLLING_STATUS),
                    serverRetryAfterSeconds = null,
                    allowStoreLaunch = false,
                )
            }
            PremiumPurchaseStatus.INACTIVE -> {
                markRecoverable(record, PreAuthPremiumRecoveryReason.PURCHASE_INACTIVE)
            }
        }
    }

    // Decides between backoff and recovery after a backend call fails. Recovery is chosen when the
    // failure is not retryable, when the unpaid context has passed its deadline, or when a begin
    // has used up its automatic attempts.
    private suspend fun handleNetworkFailure(
        record: PreAuthPremiumPurchaseRecord,
        failure: PremiumGatewayResult.Failure,
        allowStoreLaunch: Boolean,
    ) {
        // With MAX_AUTOMATIC_BEGIN_ATTEMPTS = 3 the cap hits at retryAttempt 2: attempts 0 and 1
        // schedule retries and the third failing begin goes to recovery. Only the BEGINNING phase
        // is capped here.
        val reachedAttemptCap = record.phase == BEGINNING &&
            record.retryAttempt >= MAX_AUTOMATIC_BEGIN_ATTEMPTS - 1
        if (!failure.retryable || isUnpaidContextExpired(record) || reachedAttemptCap) {
            // EXPIRED takes precedence over NETWORK whenever the unpaid context has lapsed, even
            // if the failure was also not retryable.
            markRecoverable(
                record,
                if (isUnpaidContextExpired(record)) PreAuthPremiumRecoveryReason.EXPIRED else PreAuthPremiumRecoveryReason.NETWORK,
            )
        } else {
            scheduleRetry(record, failure.retryAfterSeconds, allowStoreLaunch)
        }
    }

    // Saves the next attempt time and launches a coroutine that sleeps and then repeats the step.
    // It is not suspend and launches separately because callers already hold actionMutex; the
    // launched work waits for the lock after sleeping.
    private fun scheduleRetry(
        record: PreAuthPremiumPurchaseRecord,
        serverRetryAfterSeconds: Long?,
        allowStoreLaunch: Boolean,
    ) {
        val attempt = record.retryAttempt + 1
        // Indexed by the attempt count before incrementing and clamped to the table's end:
        // retryAttempt 0 gives 1_000 ms, 3 gives 8_000 ms, 9 gives 30_000 ms.
        val base = BACKOFF_SECONDS[minOf(record.retryAttempt, BACKOFF_SECONDS.lastIndex)] * 1_000L
        // jitter is clamped again so an injected function cannot move the delay beyond ±20%;
        // example: 1_000 ms × 1.1 = 1_100 ms.
        val jittered = (base * jitter().coerceIn(0.8, 1.2)).roundToLong()
        // Server delay in seconds; negatives become 0, and values too large to express in
        // milliseconds saturate at Long.MAX_VALUE.
        val retryAfterMillis = serverRetryAfterSeconds
            ?.coerceAtLeast(0L)
            ?.let { seconds -> if (seconds > Long.MAX_VALUE / 1_000L) Long.MAX_VALUE else seconds * 1_000L }
            ?: 0L
        // The longer wait wins: a 1_100 ms backoff with a 3 s server delay waits 3_000 ms.
        val delayMillis = max(jittered, retryAfterMillis)
        val now = nowMillis()
        // Saturate instead of overflowing past Long.MAX_VALUE.
        val nextAttempt = if (delayMillis <= Long.MAX_VALUE - now) now + delayMillis else Long.MAX_VALUE
        // retryAttempt and nextAttemptAtEpochMillis are stored so a later resume can honour the
        // remaining wait and the stale check below has values to compare.
        val scheduled = record.copy(
            retryAttempt = attempt,
            nextAttemptAtEpochMillis = nextAttempt,
            updatedAtEpochMillis = now,
        )
        if (!save(scheduled)) return
        mutableState.value = PreAuthPremiumProcessorState.Processing(record.localId, record.phoneE164)
        scope.launch {
            sleep(delayMillis)
            actionMutex.withLock {
                val current = find(scheduled.localId) ?: return@withLock
                // If another action changed the attempt count or phase during the sleep, this
                // retry is stale and is dropped.
                if (current.retryAttempt != scheduled.retryAttempt ||
                    current.phase != scheduled.phase
                ) return@withLock
                // The deadline is checked again, since it may have passed during the sleep.
                if (isUnpaidContextExpired(current)) {
                    markRecoverable(current, PreAuthPremiumRecoveryReason.EXPIRED)
                    return@withLock
                }
                // The saved phase picks the step; any phase besides BEGINNING and CONFIRMING
                // polls.
                when (current.phase) {
                    BEGINNING -> begin(current, allowStoreLaunch)
                    CONFIRMING -> confirm(current)
                    else -> pollStatus(current.copy(phase = POLLING_STATUS))
                }
            }
        }
    }

    // Sleeps until a stored nextAttemptAtEpochMillis and then resumes in the background; used when
    // resumeRecord finds a future attempt time. Unlike scheduleRetry it writes nothing before
    // sleeping.
    private fun schedulePersistedResume(
        record: PreAuthPremiumPurchaseRecord,
        delayMillis: Long,
    ) {
        mutableState.value = PreAuthPremiumProcessorState.Processing(record.localId, record.phoneE164)
        scope.launch {
            sleep(delayMillis.coerceAtLeast(0L))
            actionMutex.withLock {
                val current = find(record.localId) ?: return@withLock
                // Dropped if phase, attempt count or attempt time changed meanwhile, for example
                // after a user retry or a scheduleRetry that moved the time.
                if (current.phase != record.phase ||
                    current.retryAttempt != record.retryAttempt ||
                    current.nextAttemptAtEpochMillis != record.nextAttemptAtEpochMillis
                ) return@withLock
                // After the sleep the stored time has normally passed, so resumeRecord proceeds
                // instead of scheduling again.
                resumeRecord(current, userInitiated = false)
            }
        }
    }

    // Marks the purchase active and clears the backoff fields, so no scheduled retry or persisted
    // resume acts on it again.
    private fun activate(record: PreAuthPremiumPurchaseRecord) {
        val active = record.copy(
            phase = ACTIVE_AWAITING_OTP,
            retryAttempt = 0,
            nextAttemptAtEpochMillis = null,
            updatedAtEpochMillis = nowMillis(),
        )
        if (!save(active)) return
        mutableState.value = PreAuthPremiumProcessorState.ActiveAwaitingOtp(
            localId = active.localId,
            phoneE164 = active.phoneE164,
                otpProviderId = active.otpProviderId,
        )
    }

    // Replaces an expired record with a new draft for the same phone and OTP provider, then begins
    // again. Once expiredContextRestartCount reaches MAX_EXPIRED_CONTEXT_RESTARTS the record is
    // marked EXPIRED instead.
    private suspend fun restartExpired(
        record: PreAuthPremiumPurchaseRecord,
        allowStoreLaunch: Boolean,
        expiredContextRestartCount: Int = 0,
    ) {
        if (expiredContextRestartCount >= MAX_EXPIRED_CONTEXT_RESTARTS) {
            markRecoverable(record, PreAuthPremiumRecoveryReason.EXPIRED)
            return
        }
        // The new draft has a fresh localId and begin key, so the next backend begin call carries
        // a different key.
        val replacement = createDraft(record.phoneE164, record.otpProviderId)
        // A failed swap stops here with the journal-unreadable state set by replace.
        if (!replace(record.localId, replacement)) return
        begin(
            record = replacement,
            allowStoreLaunch = allowStoreLaunch,
            expiredContextRestartCount = expiredContextRestartCount + 1,
        )
    }

    // Parks the record in REQUIRES_RECOVERY, which resumeRecord acts on only for user-initiated
    // resumes; the reason goes into the published state and is not stored on the record.
    private fun markRecoverable(
        record: PreAuthPremiumPurchaseRecord,
        reason: PreAuthPremiumRecoveryReason,
    ) {
        val recoverable = record.copy(
            phase = REQUIRES_RECOVERY,
            updatedAtEpochMillis = nowMillis(),
        )
        if (save(recoverable)) {
            mutableState.value = PreAuthPremiumProcessorState.Recoverable(
                recoverable.localId,
                recoverable.phoneE164,
                reason,
            )
        }
    }

    // Sends the record back to READY_TO_PURCHASE, keeping its backend context, so a retry prepares
    // and launches the store again.
    private fun markStoreRetryable(record: PreAuthPremiumPurchaseRecord, reason: PreAuthPremiumRecoveryReason) {
        val retryable = record.copy(
            phase = READY_TO_PURCHASE,
            updatedAtEpochMillis = nowMillis(),
        )
        if (save(retryable)) {
            mutableState.value = PreAuthPremiumProcessorState.Recoverable(
                retryable.localId,
                retryable.phoneE164,
                reason,
            )
        }
    }

    // Parks the record in AWAITING_GOOGLE_PLAY so the next user-initiated resume queries Google
    // Play purchases first and relaunches only if none match.
    private fun markBillingRecovery(record: PreAuthPremiumPurchaseRecord, reason: PreAuthPremiumRecoveryReason) {
        val recoverable = record.copy(
            phase = AWAITING_GOOGLE_PLAY,
            updatedAtEpochMillis = nowMillis(),
        )
        if (save(recoverable)) {
            mutableState.value = PreAuthPremiumProcessorState.Recoverable(
                recoverable.localId,
                recoverable.phoneE164,
                reason,
            )
        }
    }

    // Builds the context only when all five fields are present; any null makes the function return
    // null through the elvis returns.
    private fun PreAuthPremiumPurchaseRecord.toGooglePlayContext(): GooglePlayPurchaseContext? {
        return GooglePlayPurchaseContext(
            purchaseId = purchaseId ?: return null,
            productId = productId ?: return null,
            basePlanId = basePlanId ?: return null,
            confirmationDeadlineEpochSeconds = confirmationDeadlineEpochSeconds ?: return null,
            obfuscatedExternalAccountId = obfuscatedExternalAccountId ?: return null,
        )
    }

    // The deadline is in seconds and the clock in milliseconds; integer division floors, so with
    // deadline 11, now 10_999 ms is not expired and 11_000 ms is. A record with no deadline is
    // never expired.
    private fun isExpired(record: PreAuthPremiumPurchaseRecord): Boolean =
        record.confirmationDeadlineEpochSeconds?.let { nowMillis() / 1_000L >= it } == true

    // Once a purchase token is stored, the deadline no longer blocks confirm or polling.
    private fun isUnpaidContextExpired(record: PreAuthPremiumPurchaseRecord): Boolean =
        record.purchaseToken == null && isExpired(record)

    // Upserts go through here; a thrown store error becomes a JOURNAL_UNREADABLE state for the
    // record and a false result, so callers stop the step instead of publishing a state the
    // journal does not hold.
    private fun save(record: PreAuthPremiumPurchaseRecord): Boolean = try {
        store.upsert(record)
        true
    } catch (_: Exception) {
        mutableState.value = PreAuthPremiumProcessorState.Recoverable(
            localId = record.localId,
            phoneE164 = record.phoneE164,
            reason = PreAuthPremiumRecoveryReason.JOURNAL_UNREADABLE,
        )
        false
    }

    // Same failure handling as save, for removing a record.
    private fun remove(localId: String, phoneE164: String): Boolean = try {
        store.remove(localId)
        true
    } catch (_: Exception) {
        mutableState.value = PreAuthPremiumProcessorState.Recoverable(
            localId = localId,
            phoneE164 = phoneE164,
            reason = PreAuthPremiumRecoveryReason.JOURNAL_UNREADABLE,
        )
        false
    }

    // Same failure handling, for swapping an expired record for its replacement; the failure state
    // names the old localId.
    private fun replace(replacedLocalId: String, record: PreAuthPremiumPurchaseRecord): Boolean = try {
        store.replace(replacedLocalId, record)
        true
    } catch (_: Exception) {
        mutableState.value = PreAuthPremiumProcessorState.Recoverable(
            localId = replacedLocalId,
            phoneE164 = record.phoneE164,
            reason = PreAuthPremiumRecoveryReason.JOURNAL_UNREADABLE,
        )
        false
    }

    // Maps the state's localId back to a stored record; Idle, an id no longer stored or an
    // unreadable journal give null.
    private fun currentRecord(): PreAuthPremiumPurchaseRecord? {
        val localId = when (val state = mutableState.value) {
            is PreAuthPremiumProcessorState.Starting -> state.localId
            is PreAuthPremiumProcessorState.AwaitingStore -> state.localId
            is PreAuthPremiumProcessorState.Pending -> state.localId
            is PreAuthPremiumProcessorState.Processing -> state.localId
            is PreAuthPremiumProcessorState.ActiveAwaitingOtp -> state.localId
            is PreAuthPremiumProcessorState.Recoverable -> state.localId
            PreAuthPremiumProcessorState.Idle -> null
        } ?: return null
        return find(localId)
    }

    // Single read path for the journal: a thrown exception is treated the same as an Unreadable
    // result. Empty gives an empty list so callers can iterate, while Unreadable publishes a
    // recovery state with no phone and returns null.
    private fun recordsOrRecoverable(): List<PreAuthPremiumPurchaseRecord>? {
        val read = try {
            store.read()
        } catch (_: Exception) {
            PreAuthPremiumStoreReadResult.Unreadable(IllegalStateException("Premium journal read failed"))
        }
        return when (read) {
            PreAuthPremiumStoreReadResult.Empty -> emptyList()
            is PreAuthPremiumStoreReadResult.Ready -> read.records
            is PreAuthPremiumStoreReadResult.Unreadable -> {
                mutableState.value = PreAuthPremiumProcessorState.Recoverable(
                    localId = "unreadable",
                    phoneE164 = null,
                    reason = PreAuthPremiumRecoveryReason.JOURNAL_UNREADABLE,
                )
                null
            }
        }
    }

    // Result of queryAndMatchPurchases: MATCHED if any record found a purchase, EMPTY if the query
    // worked but nothing matched, FAILED if the query itself failed.
    enum class PurchaseQueryOutcome {
        MATCHED,
        EMPTY,
        FAILED,
    }

    // Maps gateway failure reasons to the reasons shown in recovery states; the when has no else,
    // so a new GooglePlayFailureReason must be mapped here before the code compiles.
    private fun GooglePlayFailureReason.toRecoveryReason(): PreAuthPremiumRecoveryReason =
        when (this) {
            GooglePlayFailureReason.SERVICE_UNAVAILABLE,
            GooglePlayFailureReason.BILLING_UNAVAILABLE,
            -> {
                PreAuthPremiumRecoveryReason.STORE_UNAVAILABLE
            }
            GooglePlayFailureReason.PRODUCT_UNAVAILABLE -> {
                PreAuthPremiumRecoveryReason.PRODUCT_UNAVAILABLE
            }
            GooglePlayFailureReason.INVALID_BACKEND_CONTEXT,
            GooglePlayFailureReason.DEVELOPER_ERROR,
            -> {
                PreAuthPremiumRecoveryReason.INVALID_CONTEXT
            }
            GooglePlayFailureReason.UNKNOWN -> {
                PreAuthPremiumRecoveryReason.UNKNOWN
            }
        }

    private companion object {
        /**
         * Begin calls allowed per record before network failures stop the retries; see
         * handleNetworkFailure.
         */
        const val MAX_AUTOMATIC_BEGIN_ATTEMPTS = 3
        /**
         * New drafts allowed per chain when backend contexts keep arriving already expired.
         */
        const val MAX_EXPIRED_CONTEXT_RESTARTS = 1
        /**
         * Base backoff delays in seconds, indexed by retryAttempt; attempts beyond the table reuse
         * 30.
         */
        val BACKOFF_SECONDS = longArrayOf(1, 2, 4, 8, 15, 30)
    }
}
