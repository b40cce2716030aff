package org.thoughtcrime.securesms

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import backend.stub.BackendStub
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.PermissionDecision
import org.elvefen.authv2.ui.AuthCoordinatorViewModel
import org.elvefen.authv2.ui.AuthV2Activity
import org.elvefen.authv2.ui.PasskeyPlatformResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/**
 * The program's start and sign-in (A1-A4) as a user goes through them. Verification (A4's end), account
 * finalization (A10) and profile setup (A13) need libsignal's native code (ProfileKey), which is x86-64 only.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartAndSignInTest {
  private val backend = BackendStub().also { it.pointAppAtThis() }

  @After
  fun stop() = backend.close()

  @Test
  fun A1_A2_A3_A4_new_install_starts_sign_in_and_gets_a_code() {
    val app = RuntimeEnvironment.getApplication()
    ShadowChoreographer.setPaused(true)
    val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
    val next = shadowOf(main).nextStartedActivity
    assertEquals(AuthV2Activity::class.java.name, next.component!!.className)
    val auth = Robolectric.buildActivity(AuthV2Activity::class.java, next).setup().get()
    val vm = ViewModelProvider(auth as ComponentActivity)[AuthCoordinatorViewModel::class.java]
    Screen.settle(2000)
    // A1: welcome, then the permissions screen asks for notifications, which the user grants.
    assertTrue(Screen.texts().toString(), Screen.shows("Welcome"))
    Screen.tap("Continue")
    assertTrue(Screen.shows("Allow access"))
    Screen.tap("Continue")
    val request = checkNotNull(shadowOf(auth).lastRequestedPermission)
    shadowOf(app).grantPermissions(*request.requestedPermissions)
    auth.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
    Screen.settle()
    assertEquals(PermissionDecision.GRANTED, vm.state.value.notificationPermission)
    assertTrue(Screen.shows("Your phone number"))
    // The automatic passkey offer: a new install has no passkey (Credential Manager's answer; no system UI here).
    vm.onPasskeyAuthenticationPlatformResult(PasskeyPlatformResult.NoCredential)
    Screen.settle()
    // A2: the number, typed after the preset country (United States, +1).
    Screen.type("2015550123")
    Screen.tap("Continue with code")
    // A3: the providers come from the backend's catalogue; the user picks one, then confirms the number ("yes").
    assertTrue(Screen.shows("How should we send your code?") && Screen.shows("WhatsApp"))
    Screen.tap("Telegram")
    Screen.tap("\u05db\u05df")
    // A4: the code is sent and the code screen opens.
    assertEquals("+12015550123", vm.state.value.confirmedE164)
    assertEquals(AuthDestination.OTP, vm.state.value.destination)
    val code = checkNotNull(backend.lastOtp("+12015550123"))
    vm.onIntent(AuthV2Intent.ChangeOtpCode(code))
    assertEquals(code, vm.state.value.otpEntry.code)
  }
}
