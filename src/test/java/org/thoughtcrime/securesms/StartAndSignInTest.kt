package org.thoughtcrime.securesms

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import credentials.stub.DeviceCredentialProvider
import credentials.stub.installCredentialProviderStandIn
import org.elvefen.StubJobs
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.PermissionDecision
import org.elvefen.authv2.ui.AuthCoordinatorViewModel
import org.elvefen.authv2.ui.AuthV2Activity
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowServiceManager
import org.thoughtcrime.securesms.keyvalue.SignalStore

/** The program's start and sign-in as a user goes through them, from the welcome screen to the home tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartAndSignInTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = StubJobs.start()
    @AfterClass @JvmStatic fun stop() = StubJobs.stub.close()
  }

  /** Robolectric's credential service never answers; without it Credential Manager answers at once. */
  @Before
  fun noCredentialService() = ShadowServiceManager.setServiceAvailability("credential", false)

  private fun vm(auth: AuthV2Activity) = ViewModelProvider(auth as ComponentActivity)[AuthCoordinatorViewModel::class.java]

  /** A3-A4: continue with the number shown, pick a provider, confirm the number ("yes"); the code screen opens. */
  private fun requestCode(vm: AuthCoordinatorViewModel) {
    Screen.tap("Continue with code")
    assertTrue(Screen.texts().toString(), Screen.shows("How should we send your code?") && Screen.shows("WhatsApp"))
    Screen.tap("Telegram")
    Screen.tap("\u05db\u05df")
    assertEquals(AuthDestination.OTP, vm.state.value.destination)
  }

  /** A4 with the code the stand-in sent, then (A9) no backup, (A10) the account finished, the offers declined (or [accepted]: A11, A12). */
  private fun verify(vm: AuthCoordinatorViewModel, e164: String, accepted: Boolean = false) {
    vm.onIntent(AuthV2Intent.ChangeOtpCode(checkNotNull(StubJobs.stub.lastOtp(e164))))
    Screen.until { Screen.shows("Skip restore") }
    Screen.tap("Skip restore")
    Screen.tap("Skip restore")
    for ((offer, action) in listOf(AuthDestination.PASSKEY_CREATE to "Create passkey", AuthDestination.GOOGLE_LINK to "Link Google")) {
      Screen.until { vm.state.value.destination == offer }
      Screen.tap(if (accepted) action else "Not now")
    }
  }

  private fun mainOf(auth: AuthV2Activity): MainActivity {
    assertTrue(Screen.until { auth.isFinishing })
    val next = generateSequence { shadowOf(auth).nextStartedActivity }.first { it.component?.className == MainActivity::class.java.name }
    return Robolectric.buildActivity(MainActivity::class.java, next).setup().get().also { Screen.settle(1920) }
  }

  @Test
  fun A1_A2_A3_A4_A9_A10_A13_a_new_install_signs_in_to_the_home_tab() {
    val app = RuntimeEnvironment.getApplication()
    ShadowChoreographer.setPaused(true)
    val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
    val next = shadowOf(main).nextStartedActivity
    assertEquals(AuthV2Activity::class.java.name, next.component!!.className)
    val auth = Robolectric.buildActivity(AuthV2Activity::class.java, next).setup().get()
    val vm = vm(auth)
    Screen.settle(2000)
    // A1: welcome, then the permissions screen asks for notifications and contacts, which the user grants. Each is
    // declared in the manifest: a phone refuses an undeclared one without asking.
    assertTrue(Screen.texts().toString(), Screen.shows("Welcome"))
    Screen.tap("Continue")
    assertTrue(Screen.shows("Allow access"))
    Screen.tap("Continue")
    val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toList()
    for (asked in listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS)) {
      // The system's prompt, answered as it answers (one prompt at a time).
      val prompt = generateSequence { shadowOf(auth).nextStartedActivityForResult }.first { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
      assertEquals(listOf(asked), prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
      assertTrue(asked in declared)
      shadowOf(app).grantPermissions(asked)
      shadowOf(auth).receiveResult(prompt.intent, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(asked))
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED)))
      Screen.settle()
    }
    assertEquals(PermissionDecision.GRANTED to PermissionDecision.GRANTED, vm.state.value.let { it.notificationPermission to it.contactsPermission })
    assertTrue(Screen.shows("Your phone number"))
    // A2: the number, typed after the preset country (United States, +1); A3-A4: the code is sent.
    Screen.type("2015550123")
    requestCode(vm)
    verify(vm, "+12015550123")
    // A13: a name and the first preset picture.
    Screen.until { vm.state.value.destination == AuthDestination.PROFILE }
    Screen.tap("Choose photo")
    Screen.tapUnlabelled(0)
    Screen.type("Ada")
    Screen.tap("Done")
    val home = mainOf(auth)
    val user = StubJobs.stub.users.values.single { it.phone == "+12015550123" }
    assertEquals("Ada" to true, user.name to (user.avatar != null))
    assertEquals(user.uuid, SignalStore.account().aci.toString())
    // A10: the account's attributes and its ACI and PNI keys with their pre-keys are on the chat server.
    val chat = StubJobs.stub.state(backend.stub.ChatAccountState::class.java) { error("no registration reached the chat server") }
    assertTrue(chat.attributes.containsKey(user.uuid) && listOf("aci", "pni").all { chat.preKeys["${user.uuid}:$it"]?.preKeyIds?.isNotEmpty() == true })
    home.findViewById<View>(R.id.main_tab_home).performClick()
    Screen.settle()
    assertTrue(home.findViewById<View>(R.id.home_content).isShown)
  }

  /** Sign-in opened anew: welcome, permissions denied, the number typed; the code is sent. */
  private fun codeSentTo(number: String): AuthCoordinatorViewModel {
    ShadowChoreographer.setPaused(true)
    val auth = Robolectric.buildActivity(AuthV2Activity::class.java, AuthV2Activity.newIntent(RuntimeEnvironment.getApplication())).setup().get()
    val vm = vm(auth)
    Screen.settle(2000)
    Screen.tap("Continue")
    Screen.tap("Continue")
    val request = checkNotNull(shadowOf(auth).lastRequestedPermission)
    auth.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
    Screen.settle()
    Screen.type(number)
    requestCode(vm)
    return vm
  }

  @Test
  fun A4_a_wrong_code_shows_the_code_screens_error_and_stays_there() {
    val vm = codeSentTo("2015550124")
    val code = checkNotNull(StubJobs.stub.lastOtp("+12015550124"))
    Screen.type(code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
    assertTrue(Screen.texts().toString(), Screen.until { Screen.shows("Incorrect code") })
    assertEquals(AuthDestination.OTP, vm.state.value.destination)
  }

  @Test
  fun A14_re_registration_starts_with_the_stored_number_and_signs_the_same_account_in_again() {
    // The account's number is stored, but it is no longer registered: the launcher hands over to re-registration.
    val user = StubJobs.signIn("+12015550125", "Grace")
    ShadowChoreographer.setPaused(true)
    val main = Robolectric.buildActivity(MainActivity::class.java, MainActivity.clearTop(RuntimeEnvironment.getApplication())).setup().get()
    val auth = Robolectric.buildActivity(AuthV2Activity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    val vm = vm(auth)
    Screen.settle(2000)
    assertTrue(Screen.texts().toString(), Screen.shows("2015550125"))
    requestCode(vm)
    verify(vm, "+12015550125")
    mainOf(auth)
    assertEquals(user.uuid, SignalStore.account().aci.toString())
  }

  @Test
  fun A11_A12_after_sign_up_a_passkey_is_made_and_google_linked_by_the_device_credential_service() {
    val app = RuntimeEnvironment.getApplication()
    installCredentialProviderStandIn(app)
    shadowOf(AccountManager.get(app)).addAccount(Account("ada@example.com", "com.google"))
    val vm = codeSentTo("2015550126")
    verify(vm, "+12015550126", accepted = true)
    assertTrue(Screen.until { vm.state.value.destination == AuthDestination.PROFILE })
    val user = StubJobs.stub.users.values.single { it.phone == "+12015550126" }
    val passkey = StubJobs.stub.authV2.passkeys.single()
    assertEquals(user.id, passkey.userId)
    assertArrayEquals(DeviceCredentialProvider.passkeys.single().credentialId, passkey.credentialId.toByteArray())
    assertEquals(user.id, StubJobs.stub.authV2.identities.single().userId)
  }
}
