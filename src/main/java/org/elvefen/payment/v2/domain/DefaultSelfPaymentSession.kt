package org.elvefen.payment.v2.domain

import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.elvefen.payment.v2.data.PaymentProofOwnership
import org.elvefen.payment.v2.data.SelfGooglePlayBillingGateway
import org.elvefen.payment.v2.data.SelfPaymentGateway
import org.elvefen.payment.v2.data.SelfPaymentPhase
import org.elvefen.payment.v2.data.SelfPaymentRecord
import org.elvefen.payment.v2.data.SelfPaymentStore

internal class DefaultSelfPaymentSession(
    private val draft: SelfPaymentDraft,
    private val store: SelfPaymentStore,
    private val backend: SelfPaymentGateway,
    private val googlePlay: SelfGooglePlayBillingGateway,
    private val currentAccountId: () -> String,
    private val scope: CoroutineScope,
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val jitter: () -> Double = { 0.8 + Math.random() * 0.4 },
    private val sleeper: suspend (Long) -> Unit = { delay(it) },
    private val workDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val billingDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val proofOwnership: PaymentProofOwnership
) : SelfPaymentSession {

    enum class RetryOperation {
        CREATE,
        CONFIRM,
        RESEND,
        STATUS,
        BLOCKING_STATUS
    }

    private var retryJob: Job? = null
    private val actionMutex = Mutex()
    private val mutableState = MutableStateFlow<SelfPaymentState>(SelfPaymentState.Idle)
    override val state: StateFlow<SelfPaymentState> = mutableState.asStateFlow()

    // Resumes the active payment for the draft, else the latest finished matching one, else a
    // late-closed Google subscription; otherwise a new payment record is saved and created.
    override suspend fun start(): Unit = withContext(scope.coroutineContext + workDispatcher) {
        // Holding actionMutex keeps overlapping start calls from interleaving between reading
        // records and saving a new one.
        actionMutex.withLock {
            if (!draft.product.supportsProvider(draft.provider)) {
                setRecoverable(null, PaymentFailureReason.TMCELL_REQUIRED)
                return@withLock
            }
            // An account switch since the draft was made stops here, before any stored record is
            // read.
            if (draft.payerAccountId != currentAccountId()) {
                mutableState.value = SelfPaymentState.Recoverable(null, PaymentFailureReason.ACCOUNT_CHANGED)
                return@withLock
            }
            val records = recordsOrRecoverable() ?: return@withLock
            val existing = records.activeFor(draft)
            if (existing == null) {
                // A checkout the payer closed does not count as finished, so closing the sheet
                // lets a fresh payment start. Otherwise the newest matching terminal record is
                // resumed instead of charging again.
                val recent = records.filter { it.phase in TERMINAL_PHASES && it.lastResult != PaymentResultKind.CHECKOUT_CLOSED && it.matches(draft) }
                    .maxByOrNull { it.updatedAtEpochMillis }
                if (recent != null) return@withLock resume(recent)
                // This check runs only after no active or finished matching record was found.
                if (recoverLateClosedGoogleSubscription(draft.payerAccountId)) return@withLock
            }
            if (existing != null) {
                resume(existing)
            } else {
                val now = nowMillis()
                val record = SelfPaymentRecord(
                    id = idGenerator(),
                    payerAccountId = draft.payerAccountId,
                    product = draft.product,
                    provider = draft.provider,
                    source = draft.source,
                    checkoutGeneration = idGenerator(),
                    createdAtEpochMillis = now,
                    updatedAtEpochMillis = now
                )
                // The gateway create call is made only after the record is stored, so a failed
                // save never starts a charge.
                if (save(record)) create(record)
            }
        }
    }

    private companion object {
        const val FAST_RETRY_LIMIT = 12
        /**
         * 86,400 seconds is one day.
         */
        const val MAX_SERVER_RETRY_SECONDS = 86_400L
        /**
         * 900 seconds is 15 minutes.
         */
        const val SLOW_RETRY_SECONDS = 900L

        val TERMINAL_PHASES = setOf(
            SelfPaymentPhase.FULFILLED,
            SelfPaymentPhase.CLOSED,
            SelfPaymentPhase.PROVIDER_UNAVAILABLE,
            SelfPaymentPhase.FALLBACK_SELECTED
        )
        val OTP_RESULTS = setOf(
            PaymentResultKind.OTP_SENT,
            PaymentResultKind.OTP_INVALID,
            PaymentResultKind.OTP_EXPIRED,
            PaymentResultKind.OTP_EXHAUSTED,
            PaymentResultKind.OTP_SEND_FAILED,
            PaymentResultKind.OTP_RESEND_TOO_SOON,
            PaymentResultKind.OTP_RESEND_EXHAUSTED
        )
        val INVALID_OTP_RESULTS = setOf(
            PaymentResultKind.OTP_EXPIRED,
            PaymentResultKind.OTP_EXHAUSTED,
            PaymentResultKind.OTP_SEND_FAILED
        )
        val CHARGE_STARTED_RESULTS = setOf(
            PaymentResultKind.PROCESSING,
            PaymentResultKind.PAID,
            PaymentResultKind.FULFILLED
        )
        val FAST_BACKOFF_SECONDS = longArrayOf(2L, 3L, 5L, 10L, 30L, 60L)
        /**
         * Exactly five ASCII digits.
         */
        val OTP_PATTERN = Regex("[0-9]{5}")
    }
}
