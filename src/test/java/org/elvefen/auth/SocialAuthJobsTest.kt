/*
 * Drives SocialAuthActivity under Robolectric against the backend stub: each test signs a user in,
 * opens the screen with MainActivity as its next intent, taps its two unlabelled buttons and hands
 * it a Google account choice. Each test then reads the screen texts, the activity the screen
 * started and the identities the stub holds. The stub is started once for the class and shared by
 * all three tests, so identity counts are filtered by the user's id.
 */
package org.elvefen.auth

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.google.firebase.auth.FirebaseAuth
import org.elvefen.auth.view.SocialAuthActivity
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.stub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.thoughtcrime.securesms.MainActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.Screen
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.whispersystems.signalservice.api.push.PNI

/** B1: SocialAuthActivity links the Google account chosen on the device to the signed-in account, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SocialAuthJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  /**
   * Completes the account record with the stub user's PNI and password, device id 1 and the
   * registered flag.
   */
  private fun signIn(name: String) = AppOnStub.signIn(name).also { user ->
    SignalStore.account().apply { pni = PNI.parseOrThrow(user.pni); servicePassword = user.password; deviceId = 1; isRegistered = true }
  }

  private fun screen(): SocialAuthActivity {
    val app = RuntimeEnvironment.getApplication()
    // The next_intent extra is the activity the screen starts once it finishes; the first test
    // checks that it is MainActivity.
    return AppOnStub.show(SocialAuthActivity::class.java, SocialAuthActivity.newIntent(app).putExtra("next_intent", Intent(app, MainActivity::class.java)))
  }

  /** The top screen's two buttons (they show no label): picking or switching the account, then continuing. */
  private fun tap(first: Boolean) {
    // Only nodes with an OnClick action count, in tree order, and the last two are taken, so this
    // relies on the two buttons being the last clickable nodes.
    val buttons = Screen.nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }.takeLast(2)
    (if (first) buttons.first() else buttons.last()).config[SemanticsActions.OnClick].action!!.invoke()
    // Lets the click's work run before the test reads the screen.
    Screen.settle()
  }

  @Test
  fun B1_the_chosen_google_account_is_linked_and_the_next_screen_opens() {
    val me = signIn("Me")
    val screen = screen()
    assertTrue(Screen.texts().toString(), Screen.shows(screen.getString(R.string.social_auth_desc)))
    tap(first = true)
    AppOnStub.chooseGoogleAccount(screen, "google-first")
    Screen.settle()
    assertTrue(Screen.texts().toString(), Screen.shows("google-first@example.com"))

    // Tapping the first button again with another account switches the choice, and the shown email
    // follows it.
    tap(first = true)
    AppOnStub.chooseGoogleAccount(screen, "google-second")
    Screen.settle()
    assertTrue(Screen.texts().toString(), Screen.shows("google-second@example.com"))
    tap(first = false)
    assertTrue(Screen.until { screen.isFinishing })
    assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    // One identity for this user shows that switching replaced the first choice instead of linking
    // both.
    assertEquals(1, stub.authV2.identities.count { it.userId == me.id })
  }

  @Test
  fun B1_a_google_account_chosen_on_an_earlier_screen_is_linked_from_a_new_one() {
    val me = signIn("Me")
    val first = screen()
    tap(first = true)
    AppOnStub.chooseGoogleAccount(first, "google-kept")
    Screen.settle()
    val second = screen()
    // The new screen shows the account chosen on the first one without a new choice, so the choice
    // outlives the screen it was made on.
    assertTrue(Screen.texts().toString(), Screen.shows("google-kept@example.com"))
    tap(first = false)
    assertTrue(Screen.texts().toString(), Screen.until { second.isFinishing })
    assertEquals(1, stub.authV2.identities.count { it.userId == me.id })
  }

  @Test
  fun B1_a_google_account_linked_to_another_account_shows_the_conflict() {
    signIn("Other")
    val first = screen()
    tap(first = true)
    AppOnStub.chooseGoogleAccount(first, "google-shared")
    Screen.settle()
    tap(first = false)
    assertTrue(Screen.until { first.isFinishing })
    // Signs out of FirebaseAuth before the second user, so the Google sign-in made for Other does
    // not carry over.
    FirebaseAuth.getInstance().signOut()

    signIn("Me")
    val second = screen()
    tap(first = true)
    AppOnStub.chooseGoogleAccount(second, "google-shared")
    Screen.settle()
    tap(first = false)
    // google-shared is already linked to Other in the stub, so linking it to Me must end in the
    // conflict text rather than a finished screen.
    assertTrue(Screen.texts().toString(), Screen.until { Screen.shows(second.getString(R.string.social_auth_conflict)) })
  }
}
