package org.elvefen.payment.v2.domain

import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.elvefen.payment.v2.data.SelfGooglePlayFailure
import org.elvefen.payment.v2.data.SelfPaymentPhase
import org.elvefen.payment.v2.data.SelfPaymentRecord
import org.elvefen.payment.v2.data.SelfPaymentStore
import org.elvefen.payment.v2.data.SelfPaymentStoreReadResult

class DefaultSelfPaymentSession(
    private val backend: BackendPaymentClient,
    private val google: SelfGooglePlayBilling?,
    private val store: SelfPaymentStore,
    private val currentAccountId: () -> String?,
    private val scope: CoroutineScope,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val sleeper: suspend (Long) -> Unit = { delay(it) },
) : SelfPaymentSession {
    private val actionMutex = Mutex()
    private val mutableState = MutableStateFlow<SelfPaymentState>(SelfPaymentState.Idle)
    private var retryJob: Job? = null

    private fun schedulePersistedResume(
        record: SelfPaymentRecord,
        waitMillis: Long,
    ) {
        // Pending is published right away, before the wait starts. fulfillmentProcessing is true
        // only for PAID_AWAITING_FULFILLMENT.
        mutableState.value = SelfPaymentState.Pending(
            localId = record.localId,
            fulfillmentProcessing = record.phase == SelfPaymentPhase.PAID_AWAITING_FULFILLMENT,
        )
        // Only one delayed resume may be pending at a time, so any earlier job is cancelled before
        // a new one is launched.
        retryJob?.cancel()
        retryJob = scope.launch {
            sleeper(waitMillis)
            // The sleep runs outside the mutex so other actions can proceed while waiting. The
            // lock covers only the re-read and resume, so no other action can change the record in
            // between.
            actionMutex.withLock {
                // Resume only if the stored record was not changed while waiting.
                val current = find(record.localId)
                // Both fields are compared because a new create attempt changes the idempotency
                // key and a reschedule changes nextAttemptAtEpochMillis. If either changed, this
                // delayed job is stale and does nothing.
                if (
                    current != null &&
                    current.createIdempotencyKey == record.createIdempotencyKey &&
                    current.nextAttemptAtEpochMillis == record.nextAttemptAtEpochMillis
                ) {
                    resume(current)
                }
            }
        }
    }

    private fun close(
        record: SelfPaymentRecord,
        result: PaymentResultKind,
    ) {
        val closed = record.copy(
            phase = SelfPaymentPhase.CLOSED,
            terminalResult = result,
            updatedAtEpochMillis = nowMillis(),
        )
        // Closed is published only after the record is stored. If saving fails, save has already
        // set Recoverable with JOURNAL_UNAVAILABLE.
        if (save(closed)) {
            mutableState.value = SelfPaymentState.Closed(
                localId = closed.localId,
                result = result,
            )
        }
    }

    private fun retainGoogleProof(
        record: SelfPaymentRecord,
        failure: PaymentFailureReason,
    ) {
        // Only the phase and timestamp change, so the purchase token is kept. A record that is
        // already polling stays in POLLING_STATUS; every other phase goes back to CONFIRMING.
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

    // A blank purchase token counts as no proof.
    private fun hasGoogleProof(record: SelfPaymentRecord): Boolean =
        record.provider == PaymentProvider.GOOGLE_PLAY &&
            !record.purchaseToken.isNullOrBlank()

    private fun isCurrentAccount(record: SelfPaymentRecord): Boolean =
        record.payerAccountId == currentAccountId()

    private fun matches(
        record: SelfPaymentRecord,
        draft: SelfPaymentDraft,
    ): Boolean =
        record.payerAccountId == draft.payerAccountId &&
            record.product == draft.product &&
            record.provider == draft.provider

    // This is a TMCELL record waiting on the user, with no queued OTP, no pending resend and no
    // scheduled retry.
    private fun isPassiveTmcellSession(record: SelfPaymentRecord): Boolean =
        record.provider == PaymentProvider.TMCELL &&
            record.phase in setOf(
                SelfPaymentPhase.OTP_REQUIRED,
                SelfPaymentPhase.SESSION_EXPIRED,
            ) &&
            record.pendingOtpCode == null &&
            record.pendingResendIdempotencyKey == null &&
            record.nextAttemptAtEpochMillis == null

    // Idle is the only state without a localId. The result is null when the state's localId is
    // null or the record is no longer in the store.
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

    // A null result means the journal could not be read and Recoverable is already set with no
    // localId. An empty store gives an empty list instead.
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

    // Any store exception is turned into a Recoverable state and a false result. Callers must
    // check the result before publishing any other state.
    private fun save(record: SelfPaymentRecord): Boolean =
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

    private fun setRecoverable(
        localId: String?,
        failure: PaymentFailureReason,
    ) {
        mutableState.value = SelfPaymentState.Recoverable(
            localId = localId,
            failure = failure,
        )
    }

    private fun SelfGooglePlayFailure.toPaymentFailure(): PaymentFailureReason =
        when (this) {
            SelfGooglePlayFailure.SERVICE_UNAVAILABLE,
            SelfGooglePlayFailure.BILLING_UNAVAILABLE,
            -> PaymentFailureReason.STORE_UNAVAILABLE

            SelfGooglePlayFailure.PRODUCT_UNAVAILABLE ->
                PaymentFailureReason.PRODUCT_UNAVAILABLE

            SelfGooglePlayFailure.INVALID_BACKEND_CONTEXT,
            SelfGooglePlayFailure.DEVELOPER_ERROR,
            -> PaymentFailureReason.INVALID_STORE_CONTEXT

            // An unknown failure is reported the same way as a store outage.
            SelfGooglePlayFailure.UNKNOWN ->
                PaymentFailureReason.STORE_UNAVAILABLE
        }

    // Fields missing from the new policy are taken from the previous one. A non-positive
    // retryAfterSeconds counts as missing, so a new 0 with a previous 30 gives 30.
    private fun OtpPolicy.mergeMissingFrom(previous: OtpPolicy): OtpPolicy =
        OtpPolicy(
            expiresAtEpochSeconds = expiresAtEpochSeconds ?: previous.expiresAtEpochSeconds,
            maxAttempts = maxAttempts ?: previous.maxAttempts,
            attemptsLeft = attemptsLeft ?: previous.attemptsLeft,
            resendsLeft = resendsLeft ?: previous.resendsLeft,
            retryAfterSeconds = retryAfterSeconds.takeIf { it > 0 } ?: previous.retryAfterSeconds,
        )

    // Each identifier is compared only when both sides have it, so a null on either side counts as
    // a match. The product is not compared for PRODUCT_PURCHASE_PENDING results.
    private fun matchesKnownCheckout(
        checkout: BackendPaymentResult,
        record: SelfPaymentRecord,
    ): Boolean =
        (checkout.kind == PaymentResultKind.PRODUCT_PURCHASE_PENDING ||
            checkout.product == null ||
            checkout.product == record.product) &&
            (checkout.orderId == null || record.orderId == null || checkout.orderId == record.orderId) &&
            (checkout.transactionId == null || record.transactionId == null || checkout.transactionId == record.transactionId) &&
            (checkout.blockingOrderId == null || record.blockingOrderId == null || checkout.blockingOrderId == record.blockingOrderId) &&
            (checkout.blockingTransactionId == null || record.blockingTransactionId == null || checkout.blockingTransactionId == record.blockingTransactionId) &&
            (checkout.googlePlayContext == null || record.googlePlayContext == null || checkout.googlePlayContext == record.googlePlayContext)

    // The checkout's own order and transaction ids are compared with the record's blocking ids,
    // not with its main ids.
    private fun matchesBlockingCheckout(
        checkout: BackendPaymentResult,
        record: SelfPaymentRecord,
    ): Boolean =
        (checkout.product == null || record.blockingProduct == null || checkout.product == record.blockingProduct) &&
            (checkout.orderId == null || record.blockingOrderId == null || checkout.orderId == record.blockingOrderId) &&
            (checkout.blockingOrderId == null || record.blockingOrderId == null || checkout.blockingOrderId == record.blockingOrderId) &&
            (checkout.transactionId == null || record.blockingTransactionId == null || checkout.transactionId == record.blockingTransactionId) &&
            (checkout.blockingTransactionId == null || record.blockingTransactionId == null || checkout.blockingTransactionId == record.blockingTransactionId)

    enum class RetryOperation {
        CREATE,
        CONFIRM,
        RESEND,
        STATUS,
        BLOCKING_STATUS,
    }

    private companion object {
        val TERMINAL_PHASES = setOf(
            SelfPaymentPhase.FULFILLED,
            SelfPaymentPhase.ALREADY_OWNED,
            SelfPaymentPhase.CANCELED,
            SelfPaymentPhase.SESSION_EXPIRED,
            SelfPaymentPhase.CLOSED,
            SelfPaymentPhase.FAILED,
        )

        val OTP_RESULTS = setOf(
            PaymentResultKind.OTP_REQUIRED,
            PaymentResultKind.INVALID_OTP,
            PaymentResultKind.OTP_EXPIRED,
            PaymentResultKind.OTP_ATTEMPTS_EXHAUSTED,
            PaymentResultKind.RESEND_RETRY_AFTER,
            PaymentResultKind.WRONG_TMCELL_NUMBER,
            PaymentResultKind.INSUFFICIENT_BALANCE,
            PaymentResultKind.BILLING_UNAVAILABLE,
            PaymentResultKind.OPERATOR_UNAVAILABLE,
        )

        /**
         * Every entry here is also in OTP_RESULTS.
         */
        val INVALID_OTP_RESULTS = setOf(
            PaymentResultKind.INVALID_OTP,
            PaymentResultKind.OTP_EXPIRED,
            PaymentResultKind.OTP_ATTEMPTS_EXHAUSTED,
        )

        val CHARGE_STARTED_RESULTS = setOf(
            PaymentResultKind.SUCCESSFUL_CHARGE_NO_STATUS_CHANGE,
            PaymentResultKind.FULFILLMENT_RESUME_NEEDED,
        )

        val FAST_BACKOFF_SECONDS = longArrayOf(2, 5, 10, 20, 31)
        /**
         * The code must be 6 to 8 digits and nothing else. For example, "123456" matches, but
         * "12345" and "123456789" do not.
         */
        val OTP_PATTERN = Regex("^\\d{6,8}$")
    }
}
