package org.elvefen.payment.v2.domain

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.elvefen.payment.v2.data.SelfPaymentRecord

@StabilityInferred(parameters = 1)
class DefaultSelfPaymentSession internal constructor(
    private val draft: SelfPaymentDraft,
    private val currentAccountId: () -> String?,
    private val scope: CoroutineScope,
    private val workDispatcher: CoroutineDispatcher,
) : SelfPaymentSession {
    internal val actionMutex = Mutex()
    private val mutableState = MutableStateFlow<SelfPaymentState>(SelfPaymentState.Idle)

    // Resumes the active record for the draft, else the latest finished one, else tries to
    // recover a late-closed Google subscription before falling back to idle.
    override suspend fun restore() = withContext(scope.coroutineContext + workDispatcher) {
        // Serializes restores so concurrent calls cannot interleave state writes.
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
            // Skips records whose last result was a closed checkout, so only truly finished
            // payments are resumed.
            fun latestClosed() = records
                .filter { it.phase in TERMINAL_PHASES && it.lastResult != PaymentResultKind.CHECKOUT_CLOSED && it.matches(draft) }
                .maxByOrNull { it.updatedAtEpochMillis }
            latestClosed()?.let {
                resume(it)
                return@withContext
            }
            // True means recovery has already set the state.
            if (recoverLateClosedGoogleSubscription(draft.payerAccountId)) return@withContext
            latestClosed()?.let {
                resume(it)
                return@withContext
            }
            mutableState.value = SelfPaymentState.Idle
        }
    }

    /**
     * Unlike restore, this picks records by the signed-in account rather than the draft's payer,
     * and does not require them to match the draft.
     */
    suspend fun resumeForCurrentAccount() = withContext(scope.coroutineContext + workDispatcher) {
        actionMutex.withLock {
            val accountId = currentAccountId()
            if (accountId == null) {
                setRecoverable(null, PaymentFailureReason.ACCOUNT_CHANGED)
                return@withContext
            }
            val records = recordsOrRecoverable() ?: return@withContext
            // Finished records and late-close recovery are tried only when the account has no open
            // record; otherwise the open one is resumed below.
            if (records.none { it.payerAccountId == accountId && it.phase !in TERMINAL_PHASES }) {
                records
                    .filter { it.payerAccountId == accountId && it.phase in TERMINAL_PHASES && it.lastResult != PaymentResultKind.CHECKOUT_CLOSED }
                    .maxByOrNull { it.updatedAtEpochMillis }
                    ?.let { resume(it); return@withContext }
                if (recoverLateClosedGoogleSubscription(accountId)) return@withContext
            }
            // Re-reads the records because a failed recovery attempt may have changed them. Among
            // open records, ones matching the draft win (false sorts before true), then the
            // newest.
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
}
