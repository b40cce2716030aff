package org.elvefen.authsettings

import com.google.protobuf.ByteString
import org.elvefen.StubJobs
import org.elvefen.StubJobs.await
import org.elvefen.StubJobs.koin
import org.elvefen.StubJobs.stub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.elvefen.authv2.ui.GoogleCredentialResult
import org.elvefen.authv2.ui.PasskeyPlatformResult
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.whispersystems.signalservice.api.push.PNI
import java.util.Base64

/** Jobs C1–C3: the sign-in methods settings through the app's view model, repository and network controller. */
@RunWith(RobolectricTestRunner::class)
class AuthSettingsJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun startStub() = StubJobs.start()
  }

  private fun signedInViewModel(phone: String): Pair<AuthMethodsSettingsViewModel, Int> {
    val user = StubJobs.signIn(phone, "Ann")
    SignalStore.account().apply {
      pni = PNI.parseOrThrow(user.pni); servicePassword = user.password; deviceId = 1; isRegistered = true
    }
    return koin<AuthMethodsSettingsViewModel>() to user.id
  }

  private fun AuthMethodsSettingsViewModel.settled() = await { state.value.takeIf { !it.isLoading && it.operation == null } }

  @Test
  fun C1_C2_lists_renames_and_deletes_passkeys() {
    val (vm, userId) = signedInViewModel("+15550002001")
    val id = ByteString.copyFrom(ByteArray(32) { 7 })
    stub.authV2.passkeys += backend.stub.AuthV2State.StoredPasskey(userId, id, "Pixel", 1000L)
    vm.start()
    val listed = vm.settled()
    assertEquals(listOf("Pixel"), listed.passkeys.map { it.displayName })
    assertNull(listed.googleIdentity)

    vm.renamePasskey(id.toByteArray(), "  Work phone  ")
    assertEquals(listOf("Work phone"), vm.settled().passkeys.map { it.displayName })
    assertEquals("Work phone", stub.authV2.passkeys.single().displayName)

    vm.deletePasskey(id.toByteArray())
    await { vm.state.value.takeIf { it.passkeys.isEmpty() && it.operation == null && !it.isLoading } }
    assertEquals(0, stub.authV2.passkeys.size)
  }

  @Test
  fun C2_adding_a_passkey_opens_a_ceremony_and_an_unavailable_provider_shows_the_error() {
    val (vm, _) = signedInViewModel("+15550002003")
    vm.start()
    vm.settled()
    vm.addPasskey("Phone")
    await { runBlocking { withTimeoutOrNull(1) { vm.effects.first() } } as? AuthMethodsPlatformEffect.CreatePasskey }
    assertEquals(1, stub.authV2.ceremonies.size)
    vm.onPasskeyCreationResult(PasskeyPlatformResult.Unavailable)
    val failed = vm.settled()
    assertEquals(AuthMethodsUiError.CREDENTIAL_UNAVAILABLE, failed.error)
    assertFalse(failed.passkeyCapability.canUsePasskeys)
  }

  @Test
  fun C3_links_and_unlinks_google() {
    val (vm, userId) = signedInViewModel("+15550002002")
    vm.start()
    vm.settled()
    vm.linkGoogle()
    val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"g-1"}""".toByteArray())
    vm.onGoogleCredentialResult(GoogleCredentialResult.Success("e30.$payload.c2ln"))
    await { vm.state.value.googleIdentity?.takeIf { vm.state.value.operation == null } }
    assertEquals(userId, stub.authV2.identities.single().userId)

    vm.unlinkGoogle()
    await { vm.state.value.takeIf { it.googleIdentity == null && it.operation == null && !it.isLoading } }
    assertEquals(0, stub.authV2.identities.size)
  }
}
