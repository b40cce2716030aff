/*
 * Drives DefaultSelfPaymentSession with in-memory fakes: MemoryStore as the journal, TmcellBackend
 * as the payment gateway, and NoGooglePlay, whose every billing call fails. The session gets
 * Unconfined dispatchers, a fixed clock, a jitter of 1.0 and a sleeper that returns at once. So
 * start, submitOtp and restore finish inside runBlocking, and the state can be read right after.
 * Assertions then compare the session state with what the journal and the backend recorded.
 */
package org.elvefen.payment.v2.domain

import android.app.Activity
import clientapi.common.v1.ErrorCode
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.elvefen.payment.v2.data.CreateSelfPaymentCommand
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
import org.elvefen.payment.v2.data.SelfPaymentGateway
import org.elvefen.payment.v2.data.SelfPaymentPhase
import org.elvefen.payment.v2.data.SelfPaymentRecord
import org.elvefen.payment.v2.data.SelfPaymentStore
import org.elvefen.payment.v2.data.SelfPaymentStoreReadResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The TMCELL self checkout: journal first, OTP step, confirmation, resume after a restart. */
class DefaultSelfPaymentSessionTest {
  private val draft = SelfPaymentDraft(PaymentProduct.subscription("premium_1m"), PaymentProvider.TMCELL, PaymentSource.SETTINGS, "acc-1")
  private val store = MemoryStore()
  private val backend = TmcellBackend()

  /**
   * Every call shares this test's store and backend, so a second session sees the journal of the
   * first, as after a restart.
   */
  private fun session() = DefaultSelfPaymentSession(
    draft, store, backend, NoGooglePlay, { "acc-1" }, CoroutineScope(Dispatchers.Unconfined),
    nowMillis = { 1_000L }, jitter = { 1.0 }, sleeper = {}, workDispatcher = Dispatchers.Unconfined,
    billingDispatcher = Dispatchers.Unconfined, proofOwnership = { _, _ -> true },
  )

  @Test
  fun otpStepThenConfirmFulfils() = runBlocking {
    val session = session()
    session.start()
    val otp = session.state.value as SelfPaymentState.OtpRequired
    // The three attempts come from the OtpPolicy that TmcellBackend returns.
    assertEquals(3, otp.policy.attemptsLeft)
    // The record is journaled at the code step before any code is entered.
    assertEquals(SelfPaymentPhase.OTP_REQUIRED, store.records.values.single().phase)

    session.submitOtp("1234") // not five digits: nothing is sent
    assertEquals(emptyList<String>(), backend.confirmed)
    session.submitOtp("12345")
    // Each confirm is logged as transaction id and code joined by a colon.
    assertEquals(listOf("tx-1:12345"), backend.confirmed)
    assertTrue(session.state.value is SelfPaymentState.Fulfilled)
    assertEquals(SelfPaymentPhase.FULFILLED, store.records.values.single().phase)
  }

  @Test
  fun unwritableJournalStartsNoCharge() = runBlocking {
    // Every upsert now throws IOException.
    store.failWrites = true
    val session = session()
    session.start()
    assertEquals(PaymentFailureReason.JOURNAL_UNAVAILABLE, (session.state.value as SelfPaymentState.Recoverable).reason)
    // The journal write fails before create is called, so no payment is started.
    assertEquals(0, backend.creates)
  }

  @Test
  fun restartResumesTheJournaledOtpStep() = runBlocking {
    session().start()
    val restarted = session()
    // restore rebuilds the state from the journaled record instead of starting again.
    restarted.restore()
    val otp = restarted.state.value as SelfPaymentState.OtpRequired
    assertEquals(store.records.keys.single(), otp.localId)
    assertEquals(PaymentResultKind.OTP_SENT, otp.lastResult)
    // Only the first session called create.
    assertEquals(1, backend.creates)
  }

  @Test
  fun aCodeRefusedOnARetriedConfirmCanBeEnteredAgain() = runBlocking {
    // The first confirm meets a passing outage and is retried; the retry finds the code wrong.
    backend.confirmReplies += listOf(PaymentGatewayResult.Failure(ErrorCode.ERROR_CODE_UNAVAILABLE, true, null), backend.result(PaymentResultKind.OTP_INVALID))
    val session = session()
    session.start()
    session.submitOtp("11111")
    // The retried confirm's OTP_INVALID puts the session back at the code step rather than ending
    // it.
    assertEquals(PaymentResultKind.OTP_INVALID, (session.state.value as SelfPaymentState.OtpRequired).lastResult)
    session.submitOtp("12345")
    // The third confirm finds the queue empty and gets the default FULFILLED.
    assertEquals("tx-1:12345", backend.confirmed.last())
    assertTrue(session.state.value is SelfPaymentState.Fulfilled)
  }

  /**
   * Journal kept in a map keyed by localId; upsert replaces a record with the same id, and read
   * gives Empty when none are left.
   */
  private class MemoryStore : SelfPaymentStore {
    val records = linkedMapOf<String, SelfPaymentRecord>()
    var failWrites = false
    override fun read() = if (records.isEmpty()) SelfPaymentStoreReadResult.Empty else SelfPaymentStoreReadResult.Ready(records.values.toList())
    override fun upsert(record: SelfPaymentRecord) {
      if (failWrites) throw IOException("disk full")
      records[record.localId] = record
    }
    override fun remove(localId: String) { records.remove(localId) }
  }

  private class TmcellBackend : SelfPaymentGateway {
    var creates = 0
    val confirmed = mutableListOf<String>()
    /**
     * The policy every result carries, so the attempt count and the other limits are the same in
     * all tests.
     */
    private val policy = OtpPolicy(2_000_000_000L, 3, 3, 2, 60L)
    /**
     * Replies are used first in, first out; once the queue is empty, confirmTmcell answers
     * FULFILLED.
     */
    val confirmReplies = ArrayDeque<PaymentGatewayResult<BackendPaymentResult>>()
    fun result(kind: PaymentResultKind) = PaymentGatewayResult.Success(
      BackendPaymentResult(kind, "order-1", "tx-1", null, null, PaymentMoney("10.00", "TMT"), policy, null))
    override suspend fun create(command: CreateSelfPaymentCommand) = result(PaymentResultKind.OTP_SENT).also { creates++ }
    override suspend fun confirmTmcell(transactionId: String, otpCode: String, product: PaymentProduct) =
      (confirmReplies.removeFirstOrNull() ?: result(PaymentResultKind.FULFILLED)).also { confirmed += "$transactionId:$otpCode" }
    /**
     * A non-retryable internal error for calls these tests do not expect to succeed.
     */
    private val refused = PaymentGatewayResult.Failure(ErrorCode.ERROR_CODE_INTERNAL, false, null)
    // The backend still waits for the code.
    override suspend fun statusByOrder(orderId: String, provider: PaymentProvider, product: PaymentProduct) = result(PaymentResultKind.PROCESSING)
    override suspend fun statusByTransaction(transactionId: String, provider: PaymentProvider, product: PaymentProduct) = refused
    override suspend fun confirmGooglePlay(orderId: String, purchaseToken: String, product: PaymentProduct) = refused
    override suspend fun resendTmcell(transactionId: String, idempotencyKey: String, product: PaymentProduct) = refused
  }

  /**
   * Fails every billing call with BILLING_UNAVAILABLE and emits no purchase updates.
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
