/*
 * Coordinates self-payment checkouts by keeping one session per account, product and provider,
 * each backed by a filtered view of the shared store. On construction it resumes the current
 * account's stored records and forwards every Google Play update to the sessions whose records
 * match it, running each session call under a shared permit. Sessions write through CheckoutStore,
 * whose upsert publishes the checkout key on a shared flow when a tracked outcome changes. The
 * updates flow turns those keys into products for whichever account is current at collection time.
 */
package org.elvefen.payment.v2.domain

import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withPermit

import org.elvefen.payment.v2.data.JournalPaymentProofOwnership
import org.elvefen.payment.v2.data.PaymentProofOwnership
import org.elvefen.payment.v2.data.SelfGooglePlayBillingGateway
import org.elvefen.payment.v2.data.SelfGooglePlayUpdate
import org.elvefen.payment.v2.data.SelfPaymentGateway
import org.elvefen.payment.v2.data.SelfPaymentPhase
import org.elvefen.payment.v2.data.SelfPaymentRecord
import org.elvefen.payment.v2.data.SelfPaymentStore
import org.elvefen.payment.v2.data.SelfPaymentStoreReadResult

/**
 * Each collaborator and timing function is passed unchanged to every session created here; jitter
 * defaults to a factor in [0.8, 1.2), so a Math.random value of 0.5 gives 1.0.
 */
internal class DefaultSelfPaymentCoordinator(
    private val store: SelfPaymentStore,
    private val backend: SelfPaymentGateway,
    private val googlePlay: SelfGooglePlayBillingGateway,
    private val currentAccountId: () -> String?,
    private val scope: CoroutineScope,
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val jitter: () -> Double = { 0.8 + (Math.random() * 0.4) },
    private val sleeper: suspend (Long) -> Unit = { delay(it) },
    private val workDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val billingDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val proofOwnership: PaymentProofOwnership =
        JournalPaymentProofOwnership(store),
) : SelfPaymentCoordinator {
    // Records and drafts with equal account, product and provider map to the same session and the
    // same store view.
    data class CheckoutKey(
        val account: String,
        val product: PaymentProduct,
        val provider: PaymentProvider,
    )
    private val sessions = PaymentSessionRegistry<CheckoutKey, DefaultSelfPaymentSession>()
    // With 64 extra slots and DROP_OLDEST, tryEmit never suspends or fails; a collector lagging by
    // more than 64 keys loses the oldest ones.
    private val changes = MutableSharedFlow<CheckoutKey>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    // The account check runs when each key is collected, so keys emitted for another account are
    // dropped even if that account was current at emit time.
    override val updates: Flow<PaymentProduct> = changes
        .filter { it.account == currentAccountId() }
        .map { it.product }

    init {
        // Launched without waiting, so records already stored are resumed once at construction
        // without blocking the caller.
        scope.launch(workDispatcher) { resumeForCurrentAccount() }
        scope.launch(workDispatcher) {
            // Records sharing a key are reduced to one, so each matching session sees a given
            // update once.
            googlePlay.updates.collect { update ->
                currentRecords()
                    .filter { it.provider == PaymentProvider.GOOGLE_PLAY && it.accepts(update) }
                    .distinctBy { it.key() }
                    .forEach { record ->
                        val session = session(record.draft())
                        // A child of the collector, so a slow session doesn't delay the next
                        // update; the permits bound how many sessions do recovery work at once.
                        launch {
                            PaymentRecoveryConcurrency.permits.withPermit {
                                session.onGooglePlayUpdate(update)
                            }
                        }
                    }
            }
        }
    }

    override fun checkout(draft: SelfPaymentDraft): SelfPaymentSession =
        session(draft)

    override suspend fun resumeForCurrentAccount() {
        withContext(workDispatcher) {
            // coroutineScope returns only after every launched resume has finished, and a failure
            // in one cancels the others.
            coroutineScope {
                currentRecords()
                    .distinctBy { it.key() }
                    .forEach { record ->
                        val session = session(record.draft())
                        launch {
                            PaymentRecoveryConcurrency.permits.withPermit {
                                session.resumeForCurrentAccount()
                            }
                        }
                    }
            }
        }
    }

    // Any read result other than Ready yields no records rather than an error.
    private fun currentRecords(): List<SelfPaymentRecord> {
        return (store.read() as? SelfPaymentStoreReadResult.Ready)
            ?.records
            .orEmpty()
            .filter { it.payerAccountId == currentAccountId() }
    }

    private fun session(draft: SelfPaymentDraft): DefaultSelfPaymentSession {
        val checkoutKey = CheckoutKey(
            account = draft.payerAccountId,
            product = draft.product,
            provider = draft.provider,
        )
        // The factory runs only when the registry has no session for this key; otherwise the draft
        // passed here is not used.
        return sessions.getOrCreate(checkoutKey) {
            DefaultSelfPaymentSession(
                draft = draft,
                store = CheckoutStore(checkoutKey),
                backend = backend,
                googlePlay = googlePlay,
                currentAccountId = currentAccountId,
                scope = scope,
                idGenerator = idGenerator,
                nowMillis = nowMillis,
                jitter = jitter,
                sleeper = sleeper,
                workDispatcher = workDispatcher,
                billingDispatcher = billingDispatcher,
                proofOwnership = proofOwnership,
            )
        }
    }

    private fun SelfPaymentRecord.key(): CheckoutKey = CheckoutKey(
        account = payerAccountId,
        product = product,
        provider = provider,
    )

    private fun SelfPaymentRecord.draft(): SelfPaymentDraft = SelfPaymentDraft(
        product = product,
        provider = provider,
        source = source,
        payerAccountId = payerAccountId,
    )

    private fun SelfPaymentRecord.accepts(
        update: SelfGooglePlayUpdate,
    ): Boolean = when (update) {
        is SelfGooglePlayUpdate.Purchases -> update.purchases.any { purchase ->
            val context = googlePlayContext ?: return@any false
            purchase.products.contains(context.productId) &&
                context.obfuscatedAccountId == purchase.obfuscatedAccountId &&
                context.obfuscatedProfileId == purchase.obfuscatedProfileId
        }
        is SelfGooglePlayUpdate.UserCancelled -> localId == update.localId
        is SelfGooglePlayUpdate.ItemAlreadyOwned -> localId == update.localId
        is SelfGooglePlayUpdate.Failure -> localId == update.localId
    }

    inner class CheckoutStore(
        private val key: CheckoutKey,
    ) : SelfPaymentStore {
        /**
         * Failed reads pass through unchanged; only Ready results are narrowed to this key.
         */
        override fun read(): SelfPaymentStoreReadResult =
            when (val result = store.read()) {
                is SelfPaymentStoreReadResult.Ready -> SelfPaymentStoreReadResult.Ready(
                    records = result.records.filter { it.key() == key },
                )
                else -> result
            }

        override fun upsert(record: SelfPaymentRecord) {
            // Writing a record for another key throws IllegalArgumentException before the shared
            // store is touched.
            require(record.key() == key)
            // Only successful results and closed campaigns notify update listeners.
            val trackedResult = record.lastResult in setOf(
                PaymentResultKind.PAID,
                PaymentResultKind.FULFILLED,
                PaymentResultKind.PRODUCT_ALREADY_OWNED,
                PaymentResultKind.SUBSCRIPTION_ALREADY_ACTIVE,
            ) ||
                (record.product.type == "campaign" && record.phase == SelfPaymentPhase.CLOSED)
            // Looked up before the write so the comparison below sees the stored state, not the
            // new record.
            val previous = if (trackedResult) {
                (read() as? SelfPaymentStoreReadResult.Ready)
                    ?.records
                    ?.firstOrNull { it.localId == record.localId }
            } else {
                null
            }
            store.upsert(record)
            // A tracked record with no earlier version always emits. Re-saving a record that was
            // PAID with the same result and phase emits nothing.
            if (
                trackedResult &&
                (
                    previous?.lastResult != record.lastResult ||
                        previous?.phase != record.phase
                    )
            ) {
                // The key is emitted only after the write, so a listener that reads the store sees
                // the new record.
                changes.tryEmit(key)
            }
        }

        override fun remove(localId: String) {
            val records = (read() as? SelfPaymentStoreReadResult.Ready)
                ?.records
                .orEmpty()
            // Removing a local id that isn't in this key's records throws before anything is
            // deleted.
            require(records.any { it.localId == localId })
            store.remove(localId)
            // Removing a Google Play checkout also drops TMCELL fallbacks selected for it.
            if (key.provider == PaymentProvider.GOOGLE_PLAY) {
                (store.read() as? SelfPaymentStoreReadResult.Ready)
                    ?.records
                    .orEmpty()
                    .filter {
                        // This read is of the unfiltered store, because the fallback records have
                        // TMCELL as provider and fall outside this view's key.
                        it.payerAccountId == key.account &&
                            it.provider == PaymentProvider.TMCELL &&
                            it.phase == SelfPaymentPhase.FALLBACK_SELECTED &&
                            it.fallbackProduct == key.product
                    }
                    .forEach { record -> store.remove(record.localId) }
            }
        }
    }
}
