package org.elvefen.testing

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import backend.stub.BackendStub
import backend.stub.payments
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Base64
import org.elvefen.StubJobs
import org.elvefen.business.contacts.views.VerificationOtpView
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.payment.PriceDetailsFragment
import org.elvefen.payment.VerificationFragment
import org.elvefen.payment.v2.ui.PaymentCheckoutUiState
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.thoughtcrime.securesms.MainActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.Screen
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.thoughtcrime.securesms.keyvalue.SignalStore

/** [StubJobs] for screens: users with fresh numbers, and activities shown with their background calls settled. */
object AppOnStub {
  val stub: BackendStub get() = StubJobs.stub

  fun start() = StubJobs.start()

  private fun phone() = "+9936${(1000000..9999999).random()}"

  /** A fresh stub user, signed in in the app. */
  fun signIn(name: String): BackendStub.User = StubJobs.signIn(phone(), name)

  fun user(name: String): BackendStub.User = stub.createUser(phone(), name).first

  fun <T : Activity> show(activity: Class<T>, intent: Intent): T {
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(activity, intent).setup().get().also { settle() }
  }

  /**
   * The signed-in user's main screen opens the settings (the home tab's action), where the row [title] is tapped: the
   * settings screen, whose next started activity is the screen that the row opens.
   */
  fun settingsEntry(@StringRes title: Int): AppSettingsActivity {
    SignalStore.account().isRegistered = true
    val main = show(MainActivity::class.java, MainActivity.clearTop(RuntimeEnvironment.getApplication()))
    main.findViewById<BottomNavigationView>(R.id.main_bottom_nav).selectedItemId = R.id.main_tab_home
    settle()
    main.findViewById<View>(R.id.main_settings_action).also { check(it.isShown) }.performClick()
    val settings = show(AppSettingsActivity::class.java, shadowOf(main).nextStartedActivity)
    val list = settings.findViewById<RecyclerView>(R.id.dsl_recycler_business)
    val row = { list.all(TextView::class.java).firstOrNull { it.text == settings.getString(title) } }
    val label = row() ?: run { list.scrollToPosition(list.adapter!!.itemCount - 1); settle(); checkNotNull(row()) }
    generateSequence(label as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    settle()
    return settings
  }

  /** Two seconds of frames while the background calls return. */
  fun settle() = Screen.settle(1920)

  /**
   * Answers the Google account chooser that [activity] opened (Play services', not on this device) as it does when
   * the user picks the Google account [sub]: the account with its ID token, an unsigned JWT naming it.
   */
  fun chooseGoogleAccount(activity: Activity, sub: String) {
    val chooser = shadowOf(activity).nextStartedActivityForResult ?: error("no account chooser was opened")
    val part = { json: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray()) }
    val email = "$sub@example.com"
    val idToken = part("""{"alg":"none"}""") + "." + part("""{"iss":"https://accounts.google.com","sub":"$sub","email":"$email","name":"$sub"}""") + "."
    val account = GoogleSignInAccount.zab(sub, idToken, email, sub, null, null, null, System.currentTimeMillis() / 1000 + 3600, sub, HashSet<com.google.android.gms.common.api.Scope>())
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
  }

  fun <T : View> View.all(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
      ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

  /** The shown fragment of [type] among [activity]'s fragments and theirs. */
  fun <T : Fragment> shown(activity: FragmentActivity, type: Class<T>): T? = activity.supportFragmentManager.find(type)

  private fun <T : Fragment> FragmentManager.find(type: Class<out T>): T? =
    fragments.firstNotNullOfOrNull { if (type.isInstance(it)) type.cast(it) else it.childFragmentManager.find(type) }

  /** Pays in the payment [sheet] as its user does: Continue under the price, then the code the carrier texted to [phone]. */
  fun payWithTextedCode(sheet: PaymentBottomSheet, phone: String) {
    fun <T : View> on(page: Class<out Fragment>, id: Int): T? =
      sheet.childFragmentManager.find(page)?.view?.findViewById<T>(id)?.takeIf { it.visibility == View.VISIBLE }
    assertTrue(Screen.until {
      sheet.checkoutViewModel.uiState.value is PaymentCheckoutUiState.Ready && on<View>(PriceDetailsFragment::class.java, R.id.next_button) != null
    })
    on<View>(PriceDetailsFragment::class.java, R.id.next_button)!!.performClick()
    assertTrue(Screen.until { on<View>(VerificationFragment::class.java, R.id.code)?.isEnabled == true })
    on<VerificationOtpView>(VerificationFragment::class.java, R.id.code)!!.setCode(stub.payments.sentCodes.getValue(phone).last())
    settle()
  }
}
