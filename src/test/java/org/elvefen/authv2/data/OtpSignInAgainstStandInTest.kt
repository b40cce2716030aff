/*
 * Runs an OTP sign-in through the app's gateway and network controller against BackendStub under
 * Robolectric. The fields build the stub first and point the app at it, then build the controller
 * and the gateway on top of it. stop closes the stub after each test. One test walks the whole
 * flow: request a code, hit the resend limit, send a wrong code, then the right one. It then uses
 * the issued identity and the chosen password against the chat server, and shows that a federated
 * sign-in for an unlinked identity gets 404.
 */
package org.elvefen.authv2.data

import backend.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.elvefen.authv2.domain.OtpProviderKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.thoughtcrime.securesms.push.AccountManagerFactory
import org.whispersystems.signalservice.api.push.ACI
import org.whispersystems.signalservice.api.push.PNI
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos
import java.util.UUID

/** Job A4: OTP sign-in through the app's gateway and network controller, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OtpSignInAgainstStandInTest {
  /**
   * Field initialisers run top to bottom, so the app points at the stub before the controller and
   * gateway below are built.
   */
  private val backend = BackendStub().also { it.pointAppAtThis() }
  private val app = RuntimeEnvironment.getApplication()
  private val network = AppAuthV2NetworkController(app)
  /**
   * The gateway is told the network is always available, so requestOtp reaches the stub.
   */
  private val gateway = ChatOtpAuthGateway({ null }, network, object : AuthV2NetworkAvailability {
    override fun isAvailable() = true
  })

  @After
  fun stop() = backend.close()

  /**
   * Verifies through the network controller directly rather than the gateway, so the raw HTTP
   * status and error code can be checked. Every call uses a fresh request id.
   */
  private fun verify(phone: String, otp: String, password: String) = runBlocking {
    val body = AuthV2Protos.VerifyOtpRequest.newBuilder().setPhoneE164(phone).setOtp(otp).setNewChatPassword(password).build()
    network.verifyOtp(phone, body.toByteArray(), UUID.randomUUID())
  }

  @Test
  fun requestAndVerifyOtpSignsTheNumberIn() = runBlocking {
    val phone = "+15550001234"
    assertEquals(OtpRequestResult.Accepted, gateway.requestOtp(phone, OtpProviderKind.SMS))
    // A second request before the resend wait is rate limited, with the wait.
    val again = gateway.requestOtp(phone, OtpProviderKind.SMS)
    // A missing retryAfterSeconds is read as 0, which falls outside 1..30 and fails the check.
    assertTrue(again is OtpRequestResult.RateLimited && (again.retryAfterSeconds ?: 0) in 1..30)

    val code = checkNotNull(backend.lastOtp(phone))
    // The wrong code can never equal the real one: "000001" when the issued code is "000000",
    // otherwise "000000".
    val wrong = verify(phone, if (code == "000000") "000001" else "000000", "pw")
    assertEquals(403, wrong.httpStatus)
    assertEquals(AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_AUTHENTICATION_FAILED, wrong.error.get().code)

    val verified = verify(phone, code, "chat-password-1")
    assertTrue(verified.isSuccessful)
    // toVerifiedAuthIdentity is given the number the code was sent to, and a non-null result means
    // the identity was accepted for that number.
    val identity = verified.result.get().identity.toVerifiedAuthIdentity(phone)
    assertNotNull(identity)
    val user = backend.users.values.single { it.phone == phone }
    assertEquals(user.uuid, identity!!.aci)
    assertEquals(user.pni, identity.pni)
    // The social token issued with the identity maps, in the stub, to the new user's id.
    assertEquals(user.id, backend.tokens[identity.socialToken])
    // The code is spent, and the account now signs in to the chat server with the password it chose.
    assertEquals(null, backend.lastOtp(phone))
    // Device id 1 with the password chosen in the verify call. The passkey list call succeeding
    // shows the chat server accepts that password, and the fresh account has zero passkeys.
    val primary = AccountManagerFactory.createPrimaryAuthV2Api(app, ACI.parseOrThrow(identity.aci), PNI.parseOrThrow(identity.pni), phone, 1, "chat-password-1")
    val passkeys = primary.listPasskeys(AuthV2Protos.ListPasskeysRequest.getDefaultInstance().toByteArray())
    assertTrue(passkeys.isSuccessful)
    assertEquals(0, passkeys.result.get().passkeysCount)
    // No linked identity: federated sign-in answers "not linked".
    val federated = AccountManagerFactory.createPublicAuthV2Api(app).authenticateFederatedIdentity(
      AuthV2Protos.FederatedAuthenticateRequest.newBuilder().setFirebaseIdToken("e30.eyJzdWIiOiJ4In0.c2ln").setNewChatPassword("p").build().toByteArray(),
      UUID.randomUUID()
    )
    assertEquals(404, federated.httpStatus)
    assertEquals(AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_FEDERATED_IDENTITY_NOT_LINKED, federated.error.get().code)
  }
}
