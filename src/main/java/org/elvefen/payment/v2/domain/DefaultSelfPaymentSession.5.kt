package org.elvefen.payment.v2.domain

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.elvefen.payment.v2.data.CreateSelfPaymentCommand
import org.elvefen.payment.v2.data.SelfPaymentGateway
import org.elvefen.payment.v2.data.SelfPaymentPhase
import org.elvefen.payment.v2.data.SelfPaymentRecord
import org.elvefen.payment.v2.data.SelfPaymentStore
import org.elvefen.payment.v2.data.isCompletedCampaignPayment

internal class DefaultSelfPaymentSession(
    private val store: SelfPaymentStore,
    private val backend: SelfPaymentGateway,
    private val scope: CoroutineScope,
    private val nowMillis: () -> Long,
    private val workDispatcher: CoroutineDispatcher,
) : SelfPaymentSession {
    /**
     * Serializes fallback selection and dismissal so record reads and writes do not interleave.
     */
    private val actionMutex = Mutex()
    private val mutableState = MutableStateFlow<SelfPaymentState>(SelfPaymentState.Loading)
    override val state: StateFlow<SelfPaymentState> = mutableState
    private var retryJob: Job? = null

    override suspend fun selectGooglePlayFallback(product: PaymentProduct): Boolean = withContext(scope.coroutineContext + workDispatcher) {
        actionMutex.withLock {
            val record = currentRecord() ?: return@withLock false
            // A fallback is accepted only for a provider-unavailable record that the policy gives
            // an alternative for. A subscription may switch to another product of the same type
            // and store type; any other type must pick the identical product.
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
            val selected = record.copy(
                fallbackProduct = product,
                phase = SelfPaymentPhase.FALLBACK_SELECTED,
                nextAttemptAtEpochMillis = null,
                updatedAtEpochMillis = nowMillis(),
            )
            // The record is saved before the retry is cancelled and the state is published, so a
            // failed save leaves the retry and state untouched.
            if (!save(selected)) return@withLock false
            retryJob?.cancel()
            retryJob = null
            mutableState.value = SelfPaymentState.Redirected(
                localId = record.localId,
                targetProduct = product,
            )
            true
        }
    }

    override fun dismissTerminal() {
        val snapshot = mutableState.value
        scope.launch(workDispatcher) {
            actionMutex.withLock {
                // The snapshot is taken before launching, so a dismiss that arrives after the
                // state has moved on does nothing to the newer state.
                if (mutableState.value != snapshot) return@launch
                val record = currentRecord() ?: return@launch
                // FALLBACK_SELECTED is skipped even if it counts as terminal, so dismissing never
                // discards a chosen fallback.
                if (
                    record.phase !in TERMINAL_PHASES ||
                    record.phase == SelfPaymentPhase.FALLBACK_SELECTED
                ) {
                    return@launch
                }
                // A completed campaign payment is kept and shown as owned instead of being
                // removed.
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
                // If removal fails the record stays and the state becomes recoverable, so the
                // dismissed payment is not hidden while still stored.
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

    private suspend fun resume(record: SelfPaymentRecord) {
        // The account check runs first, so a record from another account never reaches provider or
        // phase handling.
        if (!isCurrentAccount(record)) {
            setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
        if (!record.product.supportsProvider(record.provider)) {
            setRecoverable(record.localId, PaymentFailureReason.TMCELL_REQUIRED)
            return
        }
        // A paid campaign awaiting fulfillment completes before any persisted wait is honoured.
        if (
            record.product.type == "campaign" &&
            record.lastResult == PaymentResultKind.PAID &&
            record.phase == SelfPaymentPhase.PAID_AWAITING_FULFILLMENT
        ) {
            completeCheckout(record)
            return
        }
        // Remaining wait is clamped at zero, e.g. target 10_000 and now 7_000 gives 3_000; a past
        // target gives 0 and resumes at once.
        val persistedWait = record.nextAttemptAtEpochMillis
            ?.let { target -> (target - nowMillis()).coerceAtLeast(0L) }
        if (persistedWait != null && persistedWait > 0L) {
            schedulePersistedResume(record, persistedWait)
            return
        }
        when (record.phase) {
            SelfPaymentPhase.CREATING -> create(record)
            SelfPaymentPhase.READY_FOR_STORE -> prepareStore(record)
            SelfPaymentPhase.AWAITING_STORE,
            SelfPaymentPhase.STORE_PENDING -> recoverOwnedPurchase(record)
            SelfPaymentPhase.CONFIRMING -> when (record.provider) {
                PaymentProvider.GOOGLE_PLAY -> confirmGooglePlay(record)
                PaymentProvider.TMCELL -> confirmTmcell(record)
            }
            // A pending resend key means a resend was in flight and is retried; otherwise only the
            // status is polled.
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
            SelfPaymentPhase.PROVIDER_UNAVAILABLE -> mutableState.value = SelfPaymentState.Closed(
                record.localId,
                PaymentResultKind.SERVICE_INACTIVE,
                true,
            )
            SelfPaymentPhase.FALLBACK_SELECTED -> {
                val fallback = record.fallbackProduct
                // A persisted fallback is checked again with the same rules as at selection; a
                // mismatch becomes a recoverable invalid-response failure.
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
            // With Google proof present the purchase is confirmed; without it only the status is
            // polled.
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

    private suspend fun create(record: SelfPaymentRecord) {
        if (!isCurrentAccount(record)) {
            setRecoverable(record.localId, PaymentFailureReason.ACCOUNT_CHANGED)
            return
        }
        // CREATING is saved before the backend call, so a restart resumes creation with the same
        // idempotency key.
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
        handleGatewayResult(creating, result, RetryOperation.CREATE)
    }

    enum class RetryOperation {
        CREATE,
        CONFIRM,
        RESEND,
        STATUS,
        BLOCKING_STATUS,
    }
}
