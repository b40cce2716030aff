/*
 * Checks AuthV2Api's requests and its parsing of replies against a JDK HttpServer on the loopback
 * interface. The server starts before each test and stops after it. It serves canned protobuf
 * replies on four paths and records, per path, four headers of the last request made. The tests
 * build an AuthV2Api pointed at the server's port and assert on both the parsed responses and the
 * headers recorded in seen. The last test goes through AuthMethodsRepository, via a controller
 * that forwards to the same api.
 */
package org.whispersystems.signalservice.api.authv2

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.elvefen.authv2.data.AuthMethodsRepository
import org.elvefen.authv2.data.AuthMethodsResult
import org.elvefen.authv2.data.AuthV2NetworkController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos
import java.net.InetSocketAddress
import java.util.Optional
import java.util.UUID

/** The chat server's auth v2 calls on the wire (jobs A4, C1), against a local server. */
class AuthV2ApiTest {

  private lateinit var server: HttpServer
  /**
   * Keyed by path. Each request overwrites the headers recorded for its path, and a header missing
   * from the request is stored as null.
   */
  private val seen = mutableMapOf<String, Map<String, String?>>()

  @Before
  fun start() {
    // Port 0 lets the OS choose a free port, which api() reads back from server.address.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    fun answer(path: String, status: Int, body: ByteArray) {
      server.createContext(path) { exchange ->
        seen[path] = mapOf(
          "Idempotency-Key" to exchange.requestHeaders.getFirst("Idempotency-Key"),
          "X-Integrity-Token" to exchange.requestHeaders.getFirst("X-Integrity-Token"),
          "Authorization" to exchange.requestHeaders.getFirst("Authorization"),
          "Content-Type" to exchange.requestHeaders.getFirst("Content-Type"),
        )
        // The request body is read in full before the reply is sent.
        exchange.requestBody.readBytes()
        // A default RequestOtpResponse serialises to no bytes, which gives a length of 0. The JDK
        // server treats 0 as a chunked body of any length, and closing the stream right away ends
        // it empty.
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
    }
    answer("/v2/auth/otp/request", 200, AuthV2Protos.RequestOtpResponse.getDefaultInstance().toByteArray())
    // Every verify call gets HTTP 429 with a rate-limited AuthError that asks for a retry after 30
    // 000 ms.
    answer(
      "/v2/auth/otp/verify", 429,
      AuthV2Protos.AuthError.newBuilder().setCode(AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_RATE_LIMITED).setRetryAfterMs(30_000).build().toByteArray()
    )
    answer(
      "/v2/auth/passkeys/list", 200,
      AuthV2Protos.ListPasskeysResponse.newBuilder()
        .addPasskeys(AuthV2Protos.Passkey.newBuilder().setDisplayName("Pixel").setCreatedAtEpochMs(1_000).setBackupState(true))
        .build().toByteArray()
    )
    answer(
      "/v2/auth/federated/list", 200,
      AuthV2Protos.ListFederatedIdentitiesResponse.newBuilder()
        .addIdentities(AuthV2Protos.FederatedIdentity.newBuilder().setProvider(AuthV2Protos.FederatedIdentityProvider.FEDERATED_IDENTITY_PROVIDER_GOOGLE).setLinkedAtEpochMs(2_000))
        .build().toByteArray()
    )
    server.start()
  }

  @After
  fun stop() = server.stop(0)

  /**
   * Username and password are optional. Only the test that passes them checks the Authorization
   * header.
   */
  private fun api(username: String? = null, password: String? = null) =
    AuthV2Api(OkHttpClient(), "http://127.0.0.1:${server.address.port}/", username, password)

  @Test
  fun otpRequestCarriesItsIdAndIntegrityToken() {
    val requestId = UUID.randomUUID()
    // Empty body, a fresh request id and an integrity token, all of which must show up as headers
    // on the wire.
    val response = api().requestOtp(ByteArray(0), requestId, Optional.of("token-1"))

    assertTrue(response.isSuccessful)
    assertEquals(requestId.toString(), seen["/v2/auth/otp/request"]!!["Idempotency-Key"])
    assertEquals("token-1", seen["/v2/auth/otp/request"]!!["X-Integrity-Token"])
    assertEquals("application/x-protobuf", seen["/v2/auth/otp/request"]!!["Content-Type"])
  }

  @Test
  fun failureBringsTheServersAuthError() {
    val response = api().verifyOtp(ByteArray(0), UUID.randomUUID())

    assertFalse(response.isSuccessful)
    // The 429 status is kept, and the AuthError body is parsed into the error's code and its
    // retry-after of 30 000 ms.
    assertEquals(429, response.httpStatus)
    assertEquals(AuthV2Protos.AuthErrorCode.AUTH_ERROR_CODE_RATE_LIMITED, response.error.get().code)
    assertEquals(30_000L, response.error.get().retryAfterMs)
  }

  @Test
  fun signInMethodsLoadThroughTheRepository() = runBlocking {
    val api = api("aci-1", "password-1")
    // Adapts the api to the controller interface. The e164 argument is ignored, and a null
    // integrity token becomes Optional.empty().
    val controller = object : AuthV2NetworkController {
      override suspend fun requestOtp(e164: String, bodyBytes: ByteArray, requestId: UUID, integrityToken: String?) = api.requestOtp(bodyBytes, requestId, Optional.ofNullable(integrityToken))
      override suspend fun verifyOtp(e164: String, bodyBytes: ByteArray, requestId: UUID) = api.verifyOtp(bodyBytes, requestId)
      override suspend fun listPasskeys(bodyBytes: ByteArray) = api.listPasskeys(bodyBytes)
      override suspend fun listFederatedIdentities(bodyBytes: ByteArray) = api.listFederatedIdentities(bodyBytes)
    }

    // load calls the two list endpoints, and the cast fails the test unless the result is Success.
    val result = AuthMethodsRepository(controller).load()

    val snapshot = (result as AuthMethodsResult.Success).value
    assertEquals("Pixel", snapshot.passkeys.single().displayName)
    // backupState true becomes isBackedUp, and linkedAtEpochMs 2 000 becomes linkedAtEpochMillis 2
    // 000.
    assertTrue(snapshot.passkeys.single().isBackedUp)
    assertEquals(2_000L, snapshot.federatedIdentities.single().linkedAtEpochMillis)
    // The username and password given to api() must reach the server as a Basic Authorization
    // header.
    assertTrue(seen["/v2/auth/passkeys/list"]!!["Authorization"]!!.startsWith("Basic "))
  }
}
