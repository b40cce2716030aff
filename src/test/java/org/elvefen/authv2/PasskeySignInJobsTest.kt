/*
 * Covers sign-in on a cleared install with a passkey or a linked Google account. Before each test
 * a new user signs in, opens the sign-in methods settings and adds a passkey through the device
 * credential provider. Each test then clears the app's stored values, launches it from the
 * launcher into AuthV2Activity and checks the stub's lastUsedAt, the coordinator's destination or
 * the screen text. Activities built here are collected in screens and torn down after each test,
 * while the stub lives for the whole class.
 */
package org.elvefen.authv2

import android.accounts.Account
import android.accounts.AccountManager
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import backend.stub.BackendStub
import credentials.stub.DeviceCredentialProvider
import credentials.stub.installCredentialProviderStandIn
import org.elvefen.StubJobs
import org.elvefen.StubJobs.stub
import org.elvefen.authsettings.AuthMethodsSettingsActivity
import org.elvefen.authsettings.AuthMethodsSettingsViewModel
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthPasskeyStatus
import org.elvefen.authv2.ui.AuthCoordinatorViewModel
import org.elvefen.authv2.ui.AuthV2Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.Screen
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.whispersystems.signalservice.api.push.PNI

/** A6, A7: sign-in on a new install with a passkey, or a linked Google account, that the device's credential service holds. */
@RunWith(RobolectricTestRunner::class)
class PasskeySignInJobsTest {
  companion object {
    /**
     * The stub is shared by every test, so passkeys and identities of earlier users stay in it;
     * passkey() and the identity check filter by the current user.
     */
    @BeforeClass @JvmStatic fun startStub() = StubJobs.start()
  }

  private val app get() = RuntimeEnvironment.getApplication()

  /** A user adds a passkey from the settings (C2). */
  @Before
  fun passkeyOnTheDeviceThenNewInstall() {
    installCredentialProviderStandIn(app)
    // A random three-digit suffix gives each test's user its own phone number in the shared stub.
    user = StubJobs.signIn("+15550003${(100..999).random()}", "Ann")
    SignalStore.account().apply { pni = PNI.parseOrThrow(user.pni); servicePassword = user.password; deviceId = 1; isRegistered = true }
    ShadowChoreographer.setPaused(true)
    // Kept in screens so that closeScreens tears it down after the test.
    val settings = Robolectric.buildActivity(AuthMethodsSettingsActivity::class.java, AuthMethodsSettingsActivity.newIntent(app)).setup().also { screens += it }.get()
    Screen.settle()
    methods = ViewModelProvider(settings)[AuthMethodsSettingsViewModel::class.java]
    // The passkey is added only after the saved methods have loaded, waiting up to 30 seconds.
    assertTrue(Screen.until(30_000) { methods.state.value.hasLoadedMethods })
    methods.addPasskey("Phone")
    assertTrue(Screen.until(30_000) { methods.state.value.passkeys.isNotEmpty() && methods.state.value.operation == null })
  }

  private lateinit var user: BackendStub.User
  private lateinit var methods: AuthMethodsSettingsViewModel
  private val screens = mutableListOf<ActivityController<*>>()

  /** The screens are closed as the system would, so that nothing of them is left running for the next test. */
  @After
  fun closeScreens() = screens.forEach { it.pause().stop().destroy() }.also { Screen.settle() }
  /**
   * This user's passkeys in the stub; the tests use single(), so exactly one is expected.
   */
  private fun passkey() = stub.authV2.passkeys.filter { it.userId == user.id }

  /** The app is installed anew: its launcher hands over to sign-in; welcome and permissions (denied) lead to the number. */
  private fun signInScreen(): AuthCoordinatorViewModel {
    // Clearing SignalStore's preferences file forgets the signed-in account, so the app starts as
    // on a new install.
    app.getSharedPreferences(SignalStore.FILE_NAME, 0).edit().clear().commit()
    // The package's launcher intent starts MainActivity as from the home screen; the activity it
    // starts next is the sign-in screen.
    val main = Robolectric.buildActivity(org.thoughtcrime.securesms.MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
    val auth = Robolectric.buildActivity(AuthV2Activity::class.java, shadowOf(main).nextStartedActivity).setup().also { screens += it }.get()
    val vm = ViewModelProvider(auth as ComponentActivity)[AuthCoordinatorViewModel::class.java]
    // Gives the new screen two seconds to settle before the welcome and permissions taps.
    Screen.settle(2000)
    Screen.tap("Continue")
    Screen.tap("Continue")
    shadowOf(auth).lastRequestedPermission?.let {
      // Each asked permission is answered with -1, PackageManager.PERMISSION_DENIED; if nothing
      // was asked, this is skipped.
      auth.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { -1 })
    }
    return vm
  }

  @Test
  fun A6_the_automatic_passkey_offer_signs_the_user_in() {
    val vm = signInScreen()
    // A passkey sign-in shows in the stub as a positive lastUsedAt.
    assertTrue(Screen.until(30_000) { passkey().single().lastUsedAt > 0 })
    // The flow must then move past permissions and number entry.
    assertTrue(Screen.until(30_000) { vm.state.value.destination !in setOf(AuthDestination.PERMISSIONS, AuthDestination.PHONE) })
  }

  /** The passkey reaches the device (synced) only after the automatic offer found none there: the user taps "Use passkey". */
  @Test
  fun A6_a_tapped_passkey_sign_in_signs_the_user_in() {
    // Takes the device's passkeys away and keeps a copy, so the automatic offer finds none.
    val synced = DeviceCredentialProvider.passkeys.toList().also { DeviceCredentialProvider.passkeys.clear() }
    val vm = signInScreen()
    // Waits until the automatic offer is over and the passkey status is back to IDLE.
    assertTrue(Screen.until(30_000) { !vm.state.value.shouldLaunchAutomaticPasskeyLogin && vm.state.value.passkeyStatus == AuthPasskeyStatus.IDLE })
    assertEquals(0L, passkey().single().lastUsedAt)
    // The copy is put back before the tap, as a synced passkey would arrive.
    DeviceCredentialProvider.passkeys += synced
    Screen.tap(app.getString(R.string.auth_v2_phone_passkey_action))
    assertTrue(Screen.until(30_000) { passkey().single().lastUsedAt > 0 })
    assertTrue(Screen.until(30_000) { vm.state.value.destination !in setOf(AuthDestination.PERMISSIONS, AuthDestination.PHONE) })
  }

  @Test
  fun a_passkey_the_server_does_not_know_is_refused_with_the_screens_message() {
    // Removes this user's passkey on the server only; the device still holds it.
    stub.authV2.passkeys.removeAll(passkey())
    val vm = signInScreen()
    Screen.settle(2000)
    Screen.tap(app.getString(R.string.auth_v2_phone_passkey_action))
    assertTrue(Screen.until(30_000) { Screen.shows(app.getString(R.string.auth_v2_passkey_not_linked_description)) })
    // A refused passkey leaves sign-in on the number screen.
    assertEquals(AuthDestination.PHONE, vm.state.value.destination)
  }

  @Test
  fun A7_signs_in_with_the_linked_google_account() {
    shadowOf(AccountManager.get(app)).addAccount(Account("ann@example.com", "com.google"))
    // methods is the settings view model from the @Before step, whose screen is still open, so
    // linking runs for the signed-in user.
    methods.linkGoogle()
    assertTrue(Screen.until(30_000) { methods.state.value.googleIdentity != null && methods.state.value.operation == null })
    // With no passkey on the device, the automatic passkey offer cannot sign in first.
    DeviceCredentialProvider.passkeys.clear()
    val vm = signInScreen()
    Screen.settle(2000)
    Screen.tap(app.getString(R.string.auth_v2_google_continue))
    // single with the user filter fails unless exactly one identity belongs to this user.
    assertTrue(Screen.until(30_000) { stub.authV2.identities.single { it.userId == user.id }.lastUsedAt > 0 })
    assertTrue(Screen.until(30_000) { vm.state.value.destination !in setOf(AuthDestination.PERMISSIONS, AuthDestination.PHONE) })
  }
}
