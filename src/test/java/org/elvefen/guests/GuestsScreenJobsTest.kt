/*
 * Opens the guests screen the way the app does and checks its tabs, a guest's bottom sheet, and
 * unlocking that guest with a carrier payment on the stub backend. visitedBy creates a visitor who
 * fetches and screenshots my profile, then signs me back in. openGuests calls openGuestsScreen
 * from a bare Activity and shows the activity from the intent it started. tab and shows then read
 * the screen's fragments and their texts.
 */
package org.elvefen.guests

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import backend.stub.BackendStub
import backend.stub.activities
import backend.stub.payments
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.runBlocking
import org.elvefen.StubJobs
import org.elvefen.StubJobs.await
import org.elvefen.StubJobs.koin
import org.elvefen.domain.usecase.TrackActivityUseCase
import org.elvefen.guests.views.ActivitiesAndGuestsActivity
import org.elvefen.guests.views.GuestInfoBottomSheet
import org.elvefen.openGuestsScreen
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.payment.viewmodels.PaymentState
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.request.models.PaymentCreateOtp
import org.elvefen.request.models.PaymentOtpVerification
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.all
import org.elvefen.testing.AppOnStub.settle
import org.elvefen.testing.AppOnStub.stub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.Screen

/** L1, L2: the guests screen as the app opens it, its tabs, a guest's sheet and unlocking that guest, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GuestsScreenJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  /** [name] opens my profile and screenshots it; then I am signed in. */
  private fun visitedBy(name: String): Pair<BackendStub.User, BackendStub.User> = runBlocking {
    // me is only created, not signed in, so the profile fetch and the screenshot report are made
    // as the visitor. Signing in as me afterwards lets the screen read them as mine.
    val me = AppOnStub.user("Me")
    val visitor = AppOnStub.signIn(name)
    koin<ProfileRepository>().getUserProfileInfo(id = me.id)
    koin<TrackActivityUseCase>()("screenshots", "profile", me.id.toLong())
    StubJobs.signIn(me.phone, me.name)
    me to visitor
  }

  private fun openGuests(type: String?): ActivitiesAndGuestsActivity {
    // The bare Activity is only there to capture the intent that openGuestsScreen starts. type is
    // passed through as given: null in L1 and guests in L2.
    val from = Robolectric.buildActivity(Activity::class.java).setup().get()
    from.openGuestsScreen(type)
    // The fixed sleep and settle give the screen's loads time to finish before the test reads its
    // tabs.
    return AppOnStub.show(ActivitiesAndGuestsActivity::class.java, shadowOf(from).nextStartedActivity).also { Thread.sleep(500); settle() }
  }

  /**
   * Finds a tab's fragment by the tag f followed by its index. The !! fails the test if that tab's
   * fragment has not been created.
   */
  private fun ActivitiesAndGuestsActivity.tab(i: Int): Fragment = supportFragmentManager.findFragmentByTag("f$i")!!
  /**
   * True when any TextView in the view tree contains the text as a substring.
   */
  private fun View.shows(text: String) = all(TextView::class.java).any { text in it.text }

  @Test
  fun L1_the_guests_screen_shows_my_activities_and_guests_in_its_tabs() {
    visitedBy("Visitor")
    val screen = openGuests(null)
    // Seven tabs are expected. Tab 0 is expected to show the screenshot activity and tab 1 the
    // visitor as a guest.
    assertEquals(7, screen.binding.tabLayout.tabCount)
    assertTrue(screen.tab(0).requireView().shows("Visitor took a screenshot"))

    // The wait comes after selecting tab 1 so that its fragment exists before tab(1) looks it up.
    screen.binding.tabLayout.getTabAt(1)!!.select()
    Thread.sleep(500); settle()
    assertTrue(screen.tab(1).requireView().shows("Visitor"))
  }

  @Test
  fun L2_a_guest_unlocked_with_a_carrier_payment_shows_unlocked() {
    // The remote flag that sells single guests (Remote Config answers its in-app defaults here).
    val flag = FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("SINGLE_PAYMENT" to true))
    // setDefaultsAsync returns a Task. The test waits until it is complete so the flag is set
    // before the guest sheet reads it.
    await { flag.isComplete.takeIf { it } }
    val (me, visitor) = visitedBy("Visitor")
    val screen = openGuests("guests")
    val guests = screen.tab(1)
    val rv = guests.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv)
    (0 until rv.childCount).map(rv::getChildAt).first { it.shows("Visitor") }.performClick()
    settle()
    val sheet = guests.childFragmentManager.findFragmentByTag("BOTTOM") as GuestInfoBottomSheet
    // A visible lock before paying shows that the guest starts out locked.
    assertEquals(View.VISIBLE, sheet.requireView().findViewById<View>(R.id.lock).visibility)

    sheet.requireView().findViewById<View>(R.id.buyBtn).performClick()
    settle()
    val payment = sheet.childFragmentManager.findFragmentByTag("BOTTOM") as PaymentBottomSheet
    // The payment sheet is nested in the guest sheet under the same BOTTOM tag. Its payment type
    // must name the visitor's id.
    assertEquals(PaymentViewModel.PaymentType.OpenSingleGuest(visitor.id), payment.viewModel.paymentType)

    val vm = payment.viewModel
    vm.sendOtp(PaymentCreateOtp())
    assertTrue(Screen.until { vm.uiState.value == PaymentState.SentOtp })
    settle()
    // The code is the last one the stub sent to my phone, and the transaction id comes from
    // paymentInfo. The !! fails the test if no payment info arrived with the OTP step.
    vm.confirmPaymentOtp(PaymentOtpVerification(code = stub.payments.sentCodes.getValue(me.phone).last(), transactionId = vm.paymentInfo.value!!.transactionId))
    await { vm.uiState.value.takeIf { it == PaymentState.Success } }
    // After Success, the stub must hold an unlock and the guest sheet's lock must turn GONE.
    // view?. keeps the check from throwing while the sheet has no view.
    assertTrue(stub.activities.unlocked.isNotEmpty())
    assertTrue(Screen.until { sheet.view?.findViewById<View>(R.id.lock)?.visibility == View.GONE })
  }
}
