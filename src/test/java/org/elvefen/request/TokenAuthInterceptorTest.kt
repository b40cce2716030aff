/*
 * Runs a JDK HttpServer on a free local port that has two endpoints. The token endpoint counts its
 * hits and returns "fresh"; the ping endpoint answers 200 only to "Bearer fresh" and 401
 * otherwise. The service URL property points the app at this server, and the stored token starts
 * as "stale". The first call is therefore refused, TokenAuthInterceptor refreshes and retries, and
 * the new token is stored; the second call uses it without another refresh.
 */
package org.elvefen.request

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.push.SignalServiceNetworkAccess
import org.thoughtcrime.securesms.util.ProfileUtil
import org.whispersystems.signalservice.api.push.ACI

/** TokenAuthInterceptor: bearer token on each call; a 401 refreshes the token once and retries. */
@RunWith(RobolectricTestRunner::class)
class TokenAuthInterceptorTest {
  /**
   * Port 0 lets the system choose a free port, which is read back from server.address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  /**
   * An AtomicInteger is used because the server's handlers run on the server's own threads, not
   * the test thread.
   */
  private val refreshes = AtomicInteger()

  @Before
  fun setUp() {
    server.createContext(ProfileUtil.TOKEN_PATH) { exchange ->
      refreshes.incrementAndGet()
      val body = """{"token":"fresh"}""".toByteArray()
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.createContext("/api/v2/ping") { exchange ->
      val ok = exchange.requestHeaders.getFirst("Authorization") == "Bearer fresh"
      // A length of -1 sends the status with no response body.
      exchange.sendResponseHeaders(if (ok) 200 else 401, -1)
      exchange.close()
    }
    server.start()
    // The property is set after start because the port is only known once the server is bound.
    System.setProperty(SignalServiceNetworkAccess.SERVICE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}")
    // Any request for the job manager throws UnsupportedOperationException.
    ApplicationDependencies.init(RuntimeEnvironment.getApplication(), object : ApplicationDependencies.Provider {
      override fun provideJobManager() = throw UnsupportedOperationException()
    })
    SignalStore.account().aci = ACI(UUID.randomUUID())
    SignalStore.account().servicePassword = "secret"
    SignalStore.account().socialToken = "stale"
  }

  @After
  fun tearDown() {
    server.stop(0)
    // The property is cleared so that later tests do not reach a stopped server.
    System.clearProperty(SignalServiceNetworkAccess.SERVICE_URL_PROPERTY)
  }

  @Test
  fun unauthorizedRefreshesTheTokenAndRetriesOnce() {
    val client = OkHttpClient.Builder().addInterceptor(TokenAuthInterceptor()).build()
    val url = SignalServiceNetworkAccess.serviceUrl() + "/api/v2/ping"
    client.newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) }
    // Exactly one refresh happened, and the token it returned is now stored.
    assertEquals(1, refreshes.get())
    assertEquals("fresh", SignalStore.account().socialToken)

    client.newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) }
    // The second call is sent with the stored token, so the count stays at one.
    assertEquals(1, refreshes.get())
  }
}
