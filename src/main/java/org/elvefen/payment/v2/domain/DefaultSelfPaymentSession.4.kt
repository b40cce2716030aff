package org.elvefen.payment.v2.domain

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.elvefen.payment.v2.data.PaymentProofOwnership
import org.elvefen.payment.v2.data.SelfGooglePlayPurchase
import org.elvefen.payment.v2.data.SelfGooglePlayPurchaseState
import org.elvefen.payment.v2.data.SelfPaymentPhase
import org.elvefen.payment.v2.data.SelfPaymentRecord

// This file shows part 4 of 10 of the class DefaultSelfPaymentSession. This part holds
// the restart of an expired session, the lookup of a record by its local id, the matching
// of Google Play purchases to records, and the retry. Members used here but declared in
// other parts:
//   fun getState(): StateFlow<SelfPaymentState>
//   private suspend fun resume(record: SelfPaymentRecord)
//   private suspend fun create(record: SelfPaymentRecord)
//   private suspend fun confirmGooglePlay(record: SelfPaymentRecord)
//   fun isCurrentAccount(record: SelfPaymentRecord): Boolean
//   private fun currentRecord(): SelfPaymentRecord?
//   private fun recordsOrRecoverable(): List<SelfPaymentRecord>?
//   fun save(record: SelfPaymentRecord): Boolean
//   fun setRecoverable(s: String, reason: PaymentFailureReason)
//   companion object { private val TERMINAL_PHASES: Set<SelfPaymentPhase> }
class DefaultSelfPaymentSession(
    private val currentAccountId: () -> String?,
    private val scope: CoroutineScope,
    private val idGenerator: () -> String,
    private val nowMillis: () -> Long,
    private val workDispatcher: CoroutineDispatcher,
    private val proofOwnership: PaymentProofOwnership,
    private val actionMutex: Mutex,
    private val mutableState: MutableStateFlow<SelfPaymentState>,
    private val state: StateFlow<SelfPaymentState>
) : SelfPaymentSession {
    private var retryJob: Job? = null

    override suspend fun restartExpiredSession(expected: SelfPaymentState.SessionExpired) {
        withContext(scope.coroutineContext + workDispatcher) {
            // The mutex serializes this with other session actions.
            actionMutex.withLock {
                val record = currentRecord() ?: return@withLock
                // A stale expired state that no longer describes the current record is ignored.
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
                // Cancelled first so a pending retry cannot resume the record being replaced.
                retryJob?.cancel()
                // Keeps the local id but draws a fresh idempotency key, so the new create is not
                // treated as a repeat of the expired one.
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
                // Create runs only once the replacement is saved.
                if (save(replacement)) create(replacement)
            }
        }
    }

    private fun find(localId: String): SelfPaymentRecord? =
        recordsOrRecoverable()?.firstOrNull { it.localId == localId }

    private suspend fun matchPurchases(purchases: List<SelfGooglePlayPurchase>): Boolean {
        // Without a current account nothing is matched and no record is changed.
        val accountId = currentAccountId() ?: return false
        val intents = (recordsOrRecoverable() ?: emptyList()).filter {
            it.payerAccountId == accountId &&
                it.provider == PaymentProvider.GOOGLE_PLAY &&
                (it.phase !in TERMINAL_PHASES || it.lastResult == PaymentResultKind.CHECKOUT_CLOSED)
        }
        val matches = intents.mapNotNull { intent ->
            val context = intent.googlePlayContext ?: return@mapNotNull null
            // Each record takes the matching purchase with the latest purchase time, so one record
            // never handles two purchases in one pass.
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
        if (duplicateToken != null) {
            // When one purchase token is claimed by several records, only the most recently
            // updated one is marked recoverable. The method then returns true without handling any
            // other match, and only the first such group is acted on.
            val canonical = duplicateToken.maxBy { (intent, _) -> intent.updatedAtEpochMillis }
            setRecoverable(canonical.first.localId, PaymentFailureReason.INVALID_STORE_CONTEXT)
            return true
        }

        matches.forEach { (intent, purchase) ->
            if (!proofOwnership.belongsTo(intent.localId, purchase)) {
                setRecoverable(intent.localId, PaymentFailureReason.INVALID_STORE_CONTEXT)
                return@forEach
            }
            when (purchase.state) {
                SelfGooglePlayPurchaseState.PENDING -> {
                    val updated = intent.copy(phase = SelfPaymentPhase.STORE_PENDING, updatedAtEpochMillis = nowMillis())
                    // State is published only after the save succeeds.
                    if (save(updated)) mutableState.value = SelfPaymentState.Pending(updated.localId, false)
                }

                SelfGooglePlayPurchaseState.PURCHASED -> when {
                    purchase.purchaseToken.isBlank() -> setRecoverable(intent.localId, PaymentFailureReason.INVALID_RESPONSE)
                    else -> {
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
        // True whenever any record matched, even if every match ended up recoverable.
        return matches.isNotEmpty()
    }

    override suspend fun retry() {
        withContext(scope.coroutineContext + workDispatcher) {
            actionMutex.withLock {
                val record = currentRecord()
                if (record != null) resume(record)
            }
        }
    }
}
