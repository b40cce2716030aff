/*
 * Runs the payment journeys end to end under Robolectric against the backend stub that StubJobs
 * starts once for the whole class and closes after the last test. Each test signs in its own phone
 * number, so accounts, memberships and texted codes in the shared stub do not mix. Some tests
 * drive PaymentViewModel or SelfPaymentCoordinator taken from Koin, others show activities through
 * AppOnStub and click their views. Progress is polled with await and until, texted codes are read
 * back from stub.payments.sentCodes, and results are checked in stub.payments.memberships or
 * stub.gifts.
 */
package org.elvefen.payment

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import backend.stub.payments
import billing.stub.PlayBilling
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import backend.stub.gifts
import org.elvefen.billing.adapters.GiftPremiumAdapter
import org.elvefen.billing.view.activities.GiftPremiumActivity
import org.elvefen.business.contacts.views.VerificationOtpView
import androidx.viewpager2.widget.ViewPager2
import org.elvefen.base.ui.components.RecyclerListView
import org.elvefen.profile.adapters.GiftAdapter
import org.elvefen.profile.view.activities.ProfileActivity
import org.elvefen.profile.view.bottomsheets.GiftInfoBottomSheet
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.all
import org.elvefen.testing.AppOnStub.settle
import org.thoughtcrime.securesms.R
import org.elvefen.StubJobs
import org.elvefen.StubJobs.await
import org.elvefen.StubJobs.koin
import clientapi.subscriptions.v1.SubscriptionType
import kotlinx.coroutines.runBlocking
import org.elvefen.billing.view.activities.BuyPremiumActivity
import org.elvefen.init
import org.elvefen.initializePaymentsV2Recovery
import org.elvefen.payment.v2.domain.PaymentProduct
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentSource
import org.elvefen.payment.v2.domain.SelfPaymentCoordinator
import org.elvefen.payment.v2.domain.SelfPaymentDraft
import org.elvefen.payment.v2.domain.SelfPaymentState
import org.elvefen.payment.v2.domain.StoreProductType
import org.elvefen.payment.v2.ui.PaymentCheckoutUiState
import org.elvefen.payment.viewmodels.PaymentState
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.request.models.PaymentCreateOtp
import org.elvefen.request.models.PaymentOtpVerification
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.thoughtcrime.securesms.Screen
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Q1, Q2 (v1), Q4, Q5 and Q7 through the payment screens' view model from Koin, Q3 through the Premium screens, against
 * the backend stand-in; Q6 on the premium details opened from the main screen's settings.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest {
  companion object {
    @JvmStatic @BeforeClass fun start() = StubJobs.start()
    @JvmStatic @AfterClass fun stop() = StubJobs.stub.close()
  }

  /**
   * Polls until the view model leaves Loading: takeIf turns Loading into null, which await keeps
   * retrying, and the first other state is returned.
   */
  private fun PaymentViewModel.settled(): PaymentState = await { uiState.value.takeIf { it != PaymentState.Loading } }

  @Test
  fun Q1_Q2_Q7_premium_bought_with_the_texted_code_shows_in_the_history() {
    val me = StubJobs.signIn("+99365300001", "Me")
    val vm = koin<PaymentViewModel>()
    vm.fetchSubscriptions("premium")
    assertEquals(PaymentState.GetSubscriptions, vm.settled())
    val offers = vm.subscriptions.value!!.offers!!
    // Both offers come back in this order, so index 0 below is premium_1m.
    assertEquals(listOf("premium_1m", "premium_12m"), offers.map { it.id })

    vm.setSelectedOffer(offers[0], 0)
    vm.sendOtp(PaymentCreateOtp())
    assertEquals(PaymentState.SentOtp, vm.settled())
    val transactionId = vm.paymentInfo.value!!.transactionId
    // A code the stub did not text; the check below accepts either an Error state or an offer list
    // that is gone or empty.
    vm.confirmPaymentOtp(PaymentOtpVerification(code = "0000", transactionId = transactionId))
    val state = vm.settled()
    assertTrue("$state", state is PaymentState.Error || vm.subscriptions.value?.offers.isNullOrEmpty())
    // The last code the stub texted to this number, which settles the same transaction as Success.
    vm.confirmPaymentOtp(PaymentOtpVerification(code = StubJobs.stub.payments.sentCodes.getValue(me.phone).last(), transactionId = transactionId))
    assertEquals(PaymentState.Success, vm.settled())

    vm.fetchTransactions()
    vm.settled()
    // The history then holds exactly one transaction, and it succeeded.
    assertEquals(listOf("TransactionStatusSuccess"), vm.transactions.value!!.transactions!!.map { it.status })
  }

  @Test
  fun Q6_premium_bought_by_carrier_code_shows_its_end_on_the_settings_premium_entry_and_its_renewal_is_cancelled_there() {
    val me = StubJobs.signIn("+99365300016", "Me")
    // The purchase goes through the coordinator directly with the settings source; only the later
    // checks use screens.
    val bought = koin<SelfPaymentCoordinator>().checkout(SelfPaymentDraft(PaymentProduct("subscription", "premium_1m", StoreProductType.SUBSCRIPTION),
      PaymentProvider.TMCELL, PaymentSource.SETTINGS, me.uuid))
    runBlocking { bought.start() }
    await { bought.state.value as? SelfPaymentState.OtpRequired }
    runBlocking { bought.submitOtp(StubJobs.stub.payments.sentCodes.getValue(me.phone).last()) }
    // Fulfilment comes after the OTP step, so this wait gets 2000 tries instead of await's own
    // count.
    await(tries = 2000) { bought.state.value as? SelfPaymentState.Fulfilled }
    // Each call clicks the settings Premium entry, shows BuyPremiumActivity with the intent that
    // click started, and waits until the end date text is filled, so the page has loaded.
    fun details() = AppOnStub.show(BuyPremiumActivity::class.java, shadowOf(AppOnStub.settingsEntry(R.string.premium)).nextStartedActivity)
      .also { screen -> StubJobs.until { screen.findViewById<TextView>(R.id.subs_date).text.isNotEmpty() } }
    fun BuyPremiumActivity.terms() = findViewById<TextView>(R.id.apply_terms).text.toString()
    val screen = details()
    // With Premium held, the buy button is hidden and the terms offer cancellation.
    assertEquals(View.GONE, screen.findViewById<View>(R.id.buy_button).visibility)
    assertEquals(screen.getString(R.string.cancel_sub_terms), screen.terms())
    // The remove button is checked visible before the click, and then the confirmation dialog's
    // positive button is pressed.
    screen.findViewById<View>(R.id.remove_subscription).also { assertEquals(View.VISIBLE, it.visibility) }.performClick()
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle()
    // Once cancelled, the remove button hides and the terms switch to the activated text.
    StubJobs.until { screen.findViewById<View>(R.id.remove_subscription).visibility == View.GONE }
    assertEquals(screen.getString(R.string.premium_activated), screen.terms())
    // Opened again, the page reads that it no longer renews.
    assertEquals(screen.getString(R.string.premium_activated), details().terms())
  }

  @Test
  fun Q3_outside_the_carrier_premium_is_bought_through_google_play_once_its_sheet_takes_the_payment() {
    val me = StubJobs.signIn("+15550300002", "Me")
    // The returned handle lets the test decide whether Play charges (paid) and see what Play
    // recorded (purchases).
    val play = PlayBilling.install()
    val screen = AppOnStub.show(BuyPremiumActivity::class.java, Intent(RuntimeEnvironment.getApplication(), BuyPremiumActivity::class.java))
    val buy = screen.findViewById<View>(R.id.buy_button)
    // The first click lists the plans; the check waits for Play's price to appear in
    // PaymentPriceFragment.
    buy.performClick()
    // The plans, priced by Google Play.
    assertTrue(Screen.until { AppOnStub.shown(screen, PaymentPriceFragment::class.java)?.view?.all(TextView::class.java)?.any { "$4.99" in it.text } == true })
    // The second click opens the checkout in the bottom sheet tagged "BOTTOM".
    buy.performClick()
    AppOnStub.settle()
    val sheet = screen.supportFragmentManager.findFragmentByTag("BOTTOM") as PaymentBottomSheet
    fun page() = AppOnStub.shown(screen, VerificationFragment::class.java)?.view
    // Play's sheet opens by itself and closes unpaid: the checkout offers it again, and nothing is bought.
    assertTrue(Screen.until { page()?.all(TextView::class.java)?.any { "Ready to pay with Google Play" in it.text } == true })
    // Three more seconds pass, and the checkout must still sit at StoreReady.
    Screen.settle(3000)
    assertTrue(sheet.checkoutViewModel.uiState.value is PaymentCheckoutUiState.StoreReady)
    // Neither Play nor the backend holds a purchase for this account yet.
    assertTrue(play.purchases.isEmpty() && StubJobs.stub.payments.memberships[me.id] == null)

    // From now on Play takes the payment, so pressing next on the same page completes it.
    play.paid = true
    page()!!.findViewById<View>(R.id.next_button).performClick()
    // Confirmed with Play's token, then fulfilled at the next status check: Premium is held and the screen closes.
    assertTrue(Screen.until(30_000) { screen.isFinishing })
    assertTrue(StubJobs.stub.payments.memberships[me.id]!!.containsKey(SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM))
  }

  @Test
  fun Q4_a_carrier_payment_left_at_the_code_step_resumes_after_a_restart() {
    val me = StubJobs.signIn("+99365300004", "Me")
    // The same draft goes to both coordinators, so the second can find the journaled payment.
    val draft = SelfPaymentDraft(PaymentProduct("subscription", "premium_1m", StoreProductType.SUBSCRIPTION), PaymentProvider.TMCELL,
      PaymentSource.SETTINGS, me.uuid)
    val first = koin<SelfPaymentCoordinator>().checkout(draft)
    runBlocking { first.start() }
    // The first session stops at the code step, which is what the restart must resume.
    assertTrue(await { first.state.value as? SelfPaymentState.OtpRequired } != null)
    // The app starts again: Koin made anew, then the recovery the Application runs.
    stopKoin()
    init(RuntimeEnvironment.getApplication())
    initializePaymentsV2Recovery()
    // The coordinator from the rebuilt Koin returns a different session that comes back at the
    // code step without any start call.
    val resumed = koin<SelfPaymentCoordinator>().checkout(draft)
    assertTrue(resumed !== first)
    await { resumed.state.value as? SelfPaymentState.OtpRequired }
    runBlocking { resumed.submitOtp(StubJobs.stub.payments.sentCodes.getValue(me.phone).last()) }
    // Paid, then fulfilled at the next status check.
    await(tries = 2000) { resumed.state.value as? SelfPaymentState.Fulfilled }
    assertTrue(StubJobs.stub.payments.memberships[me.id]!!.containsKey(SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM))
  }

  /**
   * Collects every fragment and, depth first, those of its child managers, so the payment pages
   * are found below the activity's own manager.
   */
  private fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }

  @Test
  fun Q5_Q6_a_gift_picked_on_the_gift_screen_is_paid_with_the_texted_code_and_its_receiver_activates_premium() {
    val me = StubJobs.signIn("+99365300005", "Me")
    // createUser returns a pair; its first part is the receiver's user.
    val friend = StubJobs.stub.createUser("+99365300006", "Friend").first
    val screen = AppOnStub.show(GiftPremiumActivity::class.java,
      Intent(RuntimeEnvironment.getApplication(), GiftPremiumActivity::class.java).putExtra("user_uuid", friend.uuid))
    // The offers are the one RecyclerView whose adapter is GiftPremiumAdapter.
    val offers = screen.window.decorView.all(RecyclerView::class.java).single { it.adapter is GiftPremiumAdapter }
    assertEquals(listOf("premium_1m", "premium_12m"), (offers.adapter as GiftPremiumAdapter).currentList.map { it.id })
    // Picking the first offer, then send, then next on the price page leads to the code page;
    // settle lets each step run.
    offers.findViewHolderForAdapterPosition(0)!!.itemView.performClick(); settle()
    screen.findViewById<View>(R.id.send).performClick(); settle()
    screen.supportFragmentManager.all().filterIsInstance<PriceDetailsFragment>().single().requireView()
      .findViewById<View>(R.id.next_button).performClick(); settle()
    // Nothing is pressed after the code is set; the test only waits for the gift below.
    screen.supportFragmentManager.all().filterIsInstance<VerificationFragment>().single().requireView()
      .findViewById<VerificationOtpView>(R.id.code).setCode(StubJobs.stub.payments.sentCodes.getValue(me.phone).last())
    // singleOrNull stays null until the stub holds exactly one gift for the friend.
    await { StubJobs.stub.gifts.gifts.singleOrNull { it.receiverId == friend.id } }
    // The receiver activates it from the gift's sheet on their profile's gifts tab.
    StubJobs.signIn(friend)
    val own = AppOnStub.show(ProfileActivity::class.java, ProfileActivity.newIntent(RuntimeEnvironment.getApplication(), null, null, null, isSelf = true))
    // Index 3 is the gifts tab named above.
    own.findViewById<ViewPager2>(R.id.profileViewPager).currentItem = 3; settle()
    // The first gift is clicked through the list's own item listener, passing its first child
    // view.
    own.window.decorView.all(RecyclerListView::class.java).single { it.adapter is GiftAdapter }.let { it.onItemClickListener!!.onItemClick(it.getChildAt(0), 0) }
    settle()
    val activate = own.supportFragmentManager.all().filterIsInstance<GiftInfoBottomSheet>().single().requireView().findViewById<TextView>(R.id.button)
    assertEquals(own.getString(R.string.activate_button), activate.text.toString())
    activate.performClick()
    // Activation shows as a Premium membership for the friend in the stub.
    await { StubJobs.stub.payments.memberships[friend.id]?.get(SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM) }
  }
}
