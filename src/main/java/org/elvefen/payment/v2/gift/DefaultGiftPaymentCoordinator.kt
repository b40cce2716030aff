/*
 * Routes gift payments through one session per checkout key and hands work to those sessions. On
 * construction it starts a resume pass for the signed-in account and a collector that passes each
 * Google Play update only to sessions whose stored records match it. Each session gets a
 * CheckoutStore view that narrows the shared store to its own draft. Resume and update handling
 * both run under the shared recovery permits, which caps how many sessions work at the same time.
 */
package org.elvefen.payment.v2.gift

import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.elvefen.payment.v2.data.JournalPaymentProofOwnership
import org.elvefen.payment.v2.data.PaymentProofOwnership
import org.elvefen.payment.v2.data.SelfGooglePlayBillingGateway
import org.elvefen.payment.v2.data.SelfGooglePlayUpdate
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentRecoveryConcurrency
import org.elvefen.payment.v2.domain.PaymentSessionRegistry

/**
 * Ids, clock, jitter and sleeper can be injected. The default jitter scales delays into the range
 * 0.8 to 1.2, so a 1000 ms wait becomes between 800 and 1200 ms.
 */
internal class DefaultGiftPaymentCoordinator(
    private val store: GiftPaymentStore,
    private val backend: GiftPaymentGateway,
    private val googlePlay: SelfGooglePlayBillingGateway,
    private val currentAccountId: () -> String?,
    private val scope: CoroutineScope,
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val jitter: () -> Double = { 0.8 + Math.random() * 0.4 },
    private val sleeper: suspend (Long) -> Unit = { delay(it) },
    private val workDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val billingDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val proofOwnership: PaymentProofOwnership = JournalPaymentProofOwnership(giftStore = store),
) : GiftPaymentCoordinator {
    // Checkout calls and recovery both go through this registry, so they share whatever session it
    // returns for a given key.
    private val sessions = PaymentSessionRegistry<GiftCheckoutKey, DefaultGiftPaymentSession>()

    init {
        scope.launch(workDispatcher) {
            resumeForCurrentAccount()
        }
        scope.launch(workDispatcher) {
            // Collection lasts as long as the scope does. Each delivery is launched as a child
            // coroutine, so a slow session does not hold up the next update.
            googlePlay.updates.collect { update ->
                val records = currentRecords()
                    .filter { it.draft.provider == PaymentProvider.GOOGLE_PLAY }
                    .filter { it.accepts(update) }
                    .distinctBy { it.draft.checkoutKey() }
                // Because of distinctBy, several records with the same key trigger only one
                // delivery per update.
                for (record in records) {
                    val session = session(record.draft)
                    launch {
                        PaymentRecoveryConcurrency.permits.withPermit {
                            session.onGooglePlayUpdate(update)
                        }
                    }
                }
            }
        }
    }

    override fun checkout(draft: GiftPaymentDraft): GiftPaymentSession = session(draft)

    // coroutineScope suspends until every launched session resume has finished, so callers return
    // only after the whole pass is done.
    override suspend fun resumeForCurrentAccount() {
        withContext(workDispatcher) {
            coroutineScope {
                currentRecords()
                    .distinctBy { it.draft.checkoutKey() }
                    .forEach { record ->
                        val session = session(record.draft)
                        launch {
                            PaymentRecoveryConcurrency.permits.withPermit {
                                session.resumeForCurrentAccount()
                            }
                        }
                    }
            }
        }
    }

    // If the read is not Ready, the result is an empty list, so nothing resumes or receives
    // updates. A null account id matches only drafts whose payer id is also null.
    private fun currentRecords(): List<GiftPaymentRecord> {
        return (store.read() as? GiftPaymentStoreReadResult.Ready)
            ?.records
            .orEmpty()
            .filter { it.draft.payerAccountId == currentAccountId() }
    }

    private fun session(draft: GiftPaymentDraft): DefaultGiftPaymentSession {
        return sessions.getOrCreate(draft.checkoutKey()) {
            DefaultGiftPaymentSession(
                draft = draft,
                store = CheckoutStore(draft),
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

    private fun GiftPaymentRecord.accepts(update: SelfGooglePlayUpdate): Boolean = when (update) {
        is SelfGooglePlayUpdate.Purchases -> update.purchases.any { purchase ->
            val context = googlePlayContext ?: return@any false
            purchase.products.contains(context.productId) &&
                context.obfuscatedAccountId == purchase.obfuscatedAccountId &&
                context.obfuscatedProfileId == purchase.obfuscatedProfileId
        }
        is SelfGooglePlayUpdate.UserCancelled -> update.localId == localId
        is SelfGooglePlayUpdate.ItemAlreadyOwned -> update.localId == localId
        is SelfGooglePlayUpdate.Failure -> update.localId == localId
    }

    // Scopes the shared store to records matching one draft, so a session cannot see or write
    // another checkout's records.
    inner class CheckoutStore(
        private val draft: GiftPaymentDraft,
    ) : GiftPaymentStore {
        /**
         * Failure results pass through unchanged. Only Ready results are filtered.
         */
        override fun read(): GiftPaymentStoreReadResult {
            return when (val result = store.read()) {
                is GiftPaymentStoreReadResult.Ready -> GiftPaymentStoreReadResult.Ready(
                    result.records.filter { it.matches(draft) },
                )
                else -> result
            }
        }

        override fun upsert(record: GiftPaymentRecord) {
            // Writing a record for a different draft throws IllegalArgumentException before the
            // shared store is touched.
            require(record.matches(draft))
            store.upsert(record)
        }

        override fun remove(localId: String) {
            val owns = (read() as? GiftPaymentStoreReadResult.Ready)
                ?.records
                .orEmpty()
                .any { it.localId == localId }
            // Ownership is checked through the filtered read, so an id that belongs to another
            // checkout throws IllegalArgumentException.
            require(owns)
            store.remove(localId)
            // A Google Play checkout also drops the TMCELL records left over from a fallback selection.
            if (draft.provider == PaymentProvider.GOOGLE_PLAY) {
                // The removal re-reads the shared store directly, not through read(), because
                // TMCELL records never match the Google Play draft's filter.
                val tmCellDraft = draft.copy(provider = PaymentProvider.TMCELL)
                (store.read() as? GiftPaymentStoreReadResult.Ready)
                    ?.records
                    .orEmpty()
                    .filter { it.matches(tmCellDraft) && it.phase == GiftPaymentPhase.FALLBACK_SELECTED }
                    .forEach { store.remove(it.localId) }
            }
        }
    }
}
