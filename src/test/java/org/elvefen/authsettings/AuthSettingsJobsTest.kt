/*
 * Exercises the sign-in methods settings through AuthMethodsSettingsViewModel against the backend
 * stub: listing, renaming and deleting passkeys, adding one through the device credential provider
 * or failing without one, and linking and unlinking Google. Each test signs in a user with its own
 * phone number, then either takes the view model straight from Koin or opens the settings screen
 * and takes the screen's own view model. Results are read both from the view model's state and
 * from the stub's passkey and identity lists.
 */
package org.elvefen.authsettings

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.google.protobuf.ByteString
import credentials.stub.DeviceCredentialProvider
import credentials.stub.installCredentialProviderStandIn
import org.elvefen.StubJobs
import org.elvefen.StubJobs.await
import org.elvefen.StubJobs.koin
import org.elvefen.StubJobs.stub
import org.elvefen.testing.AppOnStub
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.Screen
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.whispersystems.signalservice.api.push.PNI

/** Jobs C1–C3: the sign-in methods settings through the app's view model, repository and network controller. */
@RunWith(RobolectricTestRunner::class)
class AuthSettingsJobsTest {
  companion object {
    /**
     * One stub serves all tests of the class; the distinct phone numbers keep their users apart.
     */
    @BeforeClass @JvmStatic fun startStub() = StubJobs.start()
  }

  /**
   * Signs in a user named Ann, completes the account record and returns the stub's user id,
   * against which passkeys and identities are matched.
   */
  private fun signedIn(phone: String): Int {
    val user = StubJobs.signIn(phone, "Ann")
    SignalStore.account().apply {
      pni = PNI.parseOrThrow(user.pni); servicePassword = user.password; deviceId = 1; isRegistered = true
    }
    return user.id
  }

  /**
   * The view model comes straight from Koin, with no screen attached.
   */
  private fun signedInViewModel(phone: String): Pair<AuthMethodsSettingsViewModel, Int> = signedIn(phone).let { koin<AuthMethodsSettingsViewModel>() to it }

  /**
   * Waits until loading is over and no operation runs, then returns that state; await fails the
   * test on timeout.
   */
  private fun AuthMethodsSettingsViewModel.settled() = await { state.value.takeIf { !it.isLoading && it.operation == null } }

  @Test
  fun C1_C2_lists_renames_and_deletes_passkeys() {
    val (vm, userId) = signedInViewModel("+15550002001")
    // A 32-byte credential id, every byte 7, written directly into the stub so the list starts
    // with a passkey the app never created.
    val id = ByteString.copyFrom(ByteArray(32) { 7 })
    stub.authV2.passkeys += backend.stub.AuthV2State.StoredPasskey(userId, id, "Pixel", 1000L)
    vm.start()
    val listed = vm.settled()
    assertEquals(listOf("Pixel"), listed.passkeys.map { it.displayName })
    // A fresh user has no linked Google identity.
    assertNull(listed.googleIdentity)

    // The name is passed with surrounding spaces; both the state and the stub's stored name come
    // back trimmed.
    vm.renamePasskey(id.toByteArray(), "  Work phone  ")
    assertEquals(listOf("Work phone"), vm.settled().passkeys.map { it.displayName })
    assertEquals("Work phone", stub.authV2.passkeys.single().displayName)

    vm.deletePasskey(id.toByteArray())
    // Deletion is awaited until the list is empty as well as idle, not only until idle.
    await { vm.state.value.takeIf { it.passkeys.isEmpty() && it.operation == null && !it.isLoading } }
    assertEquals(0, stub.authV2.passkeys.size)
  }

  /**
   * The sign-in methods screen of a signed-in user, opened from the main screen's settings, and its view model (whose
   * effects the screen fulfils through the platform clients).
   */
  private fun settingsScreen(phone: String): Pair<AuthMethodsSettingsViewModel, Int> {
    val userId = signedIn(phone)
    // Shows the activity that the main screen's settings entry, found by its auth_methods_title
    // text, started.
    val screen = AppOnStub.show(AuthMethodsSettingsActivity::class.java, shadowOf(AppOnStub.settingsEntry(R.string.auth_methods_title)).nextStartedActivity)
    // The screen's ViewModelProvider returns the instance the screen observes, so its effects
    // reach the platform clients through the screen; it is settled before being returned.
    return ViewModelProvider(screen)[AuthMethodsSettingsViewModel::class.java].also { it.settled() } to userId
  }

  @Test
  fun C2_adds_a_passkey_made_by_the_device_credential_service() {
    // The credential provider is installed before the screen opens.
    installCredentialProviderStandIn(RuntimeEnvironment.getApplication())
    val (vm, userId) = settingsScreen("+15550002004")
    vm.addPasskey("Phone")
    assertTrue(Screen.until { vm.state.value.passkeys.isNotEmpty() && vm.state.value.operation == null })
    assertEquals(listOf("Phone"), vm.state.value.passkeys.map { it.displayName })
    val registered = stub.authV2.passkeys.single()
    assertEquals(userId, registered.userId)
    // The server keeps exactly the credential id the device provider created.
    assertArrayEquals(DeviceCredentialProvider.passkeys.single().credentialId, registered.credentialId.toByteArray())
  }

  @Test
  fun C2_without_a_credential_provider_adding_a_passkey_shows_the_error() {
    // A device with no credential service at all (neither the framework's nor a provider named in the manifest).
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    val (vm, _) = settingsScreen("+15550002003")
    vm.addPasskey("Phone")
    // Waits for an error with no operation still running.
    assertTrue(Screen.until { vm.state.value.error != null && vm.state.value.operation == null })
    val failed = vm.state.value
    assertEquals(AuthMethodsUiError.CREDENTIAL_UNAVAILABLE, failed.error)
    // Without a credential service the state reports that passkeys cannot be used, and nothing
    // reaches the server.
    assertFalse(failed.passkeyCapability.canUsePasskeys)
    assertEquals(0, stub.authV2.passkeys.size)
  }

  @Test
  fun C3_links_google_given_by_the_device_credential_service_and_unlinks_it() {
    val app = RuntimeEnvironment.getApplication()
    installCredentialProviderStandIn(app)
    // Puts a Google account on the device for linking.
    shadowOf(AccountManager.get(app)).addAccount(Account("ann@example.com", "com.google"))
    val (vm, userId) = settingsScreen("+15550002002")
    vm.linkGoogle()
    assertTrue(Screen.until { vm.state.value.googleIdentity != null && vm.state.value.operation == null })
    // Exactly one identity in the stub, owned by this user.
    assertEquals(userId, stub.authV2.identities.single().userId)

    vm.unlinkGoogle()
    // Unlinking is awaited until the identity is gone and loading is over as well.
    assertTrue(Screen.until { vm.state.value.googleIdentity == null && vm.state.value.operation == null && !vm.state.value.isLoading })
    assertEquals(0, stub.authV2.identities.size)
  }
}
