/*
 * Builds DefaultGiftPaymentSession with a gift journal kept in records, a CarrierUnavailable
 * gateway and NoGooglePlay. Everything runs on Unconfined dispatchers with a fixed clock and a
 * sleeper that returns at once, so start finishes inline. The test reads the session state and the
 * journaled phase after each step. The carrier refusal closes the session with Google Play
 * offered; choosing Play redirects and journals FALLBACK_SELECTED, and a second choice returns
 * false.
 */
package org.elvefen.payment.v2.gift

import android.app.Activity
import clientapi.common.v1.ErrorCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.elvefen.payment.v2.data.GoogleOneTimeCatalogRequest
import org.elvefen.payment.v2.data.GoogleOneTimeCatalogResult
import org.elvefen.payment.v2.data.GoogleSubscriptionCatalogRequest
import org.elvefen.payment.v2.data.GoogleSubscriptionCatalogResult
import org.elvefen.payment.v2.data.PaymentGatewayResult
import org.elvefen.payment.v2.data.SelfGooglePlayBillingGateway
import org.elvefen.payment.v2.data.SelfGooglePlayFailure
import org.elvefen.payment.v2.data.SelfGooglePlayLaunchResult
import org.elvefen.payment.v2.data.SelfGooglePlayPrepareResult
import org.elvefen.payment.v2.data.SelfGooglePlayQueryResult
import org.elvefen.payment.v2.domain.GooglePlayContext
import org.elvefen.payment.v2.domain.OtpPolicy
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentSource
import org.elvefen.payment.v2.domain.StoreProductType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A TMCELL gift that the carrier refuses may move to Google Play, and only then. */
class DefaultGiftPaymentSessionTest {
  /**
   * The draft asks for PaymentProvider.TMCELL, so Google Play can only come in as the fallback.
   */
  private val draft = GiftPaymentDraft(GiftProduct.premium("premium_1m"), 42L, "Happy birthday", GiftSenderVisibility.VISIBLE,
    "premium_default", PaymentProvider.TMCELL, PaymentSource.PROFILE, "acc-1")
  /**
   * Records by localId; the test reads the journaled phase from here.
   */
  private val records = linkedMapOf<String, GiftPaymentRecord>()
  /**
   * upsert replaces by localId, and read gives Empty when nothing is kept.
   */
  private val store = object : GiftPaymentStore {
    override fun upsert(record: GiftPaymentRecord) { records[record.localId] = record }
    override fun read() = if (records.isEmpty()) GiftPaymentStoreReadResult.Empty else GiftPaymentStoreReadResult.Ready(records.values.toList())
    override fun remove(localId: String) { records.remove(localId) }
  }

  @Test
  fun refusedCarrierOffersGooglePlayFallback() = runBlocking {
    // proofOwnership always agrees, so no ownership check stands in the way of the fallback.
    val session = DefaultGiftPaymentSession(draft, store, CarrierUnavailable, NoGooglePlay, { "acc-1" }, CoroutineScope(Dispatchers.Unconfined),
      nowMillis = { 1_000L }, sleeper = {}, workDispatcher = Dispatchers.Unconfined, billingDispatcher = Dispatchers.Unconfined,
      proofOwnership = { _, _ -> true })
    session.start()
    // The refusal closes the session but leaves the Google Play path open.
    assertTrue((session.state.value as GiftPaymentState.Closed).canUseGooglePlay)
    assertTrue(session.selectGooglePlayFallback())
    assertTrue(session.state.value is GiftPaymentState.Redirected)
    // The single journal record now holds the FALLBACK_SELECTED phase.
    assertEquals(GiftPaymentPhase.FALLBACK_SELECTED, records.values.single().phase)
    assertEquals(false, session.selectGooglePlayFallback()) // a second switch is refused
  }

  private object CarrierUnavailable : GiftPaymentGateway {
    /**
     * The call itself succeeds, but its result reports the intent FAILED with PROVIDER_UNAVAILABLE
     * and carries no transaction.
     */
    override suspend fun create(draft: GiftPaymentDraft, idempotencyKey: String) = PaymentGatewayResult.Success(
      GiftBackendResult(GiftIntentStatusKind.FAILED, GiftErrorKind.PROVIDER_UNAVAILABLE, "intent-1", null, null, null,
        OtpPolicy(null, null, null, null, 0L), null))
    /**
     * Every later call gets this non-retryable internal error.
     */
    private val refused = PaymentGatewayResult.Failure(ErrorCode.ERROR_CODE_INTERNAL, false, null)
    override suspend fun status(intentId: String, draft: GiftPaymentDraft) = refused
    override suspend fun confirmGooglePlay(intentId: String, purchaseToken: String, draft: GiftPaymentDraft) = refused
    override suspend fun confirmTmcell(intentId: String, otpCode: String, draft: GiftPaymentDraft) = refused
    override suspend fun resendTmcell(transactionId: String, idempotencyKey: String) = refused
  }

  /**
   * Fails every billing call with BILLING_UNAVAILABLE and emits no purchase updates, so only the
   * fallback choice itself can be checked.
   */
  private object NoGooglePlay : SelfGooglePlayBillingGateway {
    private val unavailable = SelfGooglePlayFailure.BILLING_UNAVAILABLE
    override val updates = emptyFlow<Nothing>()
    override suspend fun prepare(localId: String, context: GooglePlayContext, productType: StoreProductType) = SelfGooglePlayPrepareResult.Failure(unavailable)
    override fun launch(activity: Activity, localId: String) = SelfGooglePlayLaunchResult.Failure(unavailable)
    override suspend fun queryPurchases() = SelfGooglePlayQueryResult.Failure(unavailable)
    override suspend fun loadSubscriptionCatalog(requests: List<GoogleSubscriptionCatalogRequest>) = GoogleSubscriptionCatalogResult.Failure(unavailable)
    override suspend fun loadOneTimeCatalog(requests: List<GoogleOneTimeCatalogRequest>) = GoogleOneTimeCatalogResult.Failure(unavailable)
  }
}
