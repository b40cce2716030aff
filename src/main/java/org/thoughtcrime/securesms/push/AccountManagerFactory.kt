package org.thoughtcrime.securesms.push

import android.app.Application
import okhttp3.OkHttpClient
import org.whispersystems.signalservice.api.authv2.AuthV2Api
import org.whispersystems.signalservice.api.push.ACI
import org.whispersystems.signalservice.api.push.PNI
import java.util.concurrent.TimeUnit

/**
 * Builds the clients of the chat server's auth v2 API: one without credentials for a sign-in in
 * progress (per phone number, or public for passkey and federated sign-in), and one that signs
 * in as the registered primary device.
 */
object AccountManagerFactory {

  /**
   * The chat server: the system property [CHAT_BASE_URL_PROPERTY] when set (a local stand-in
   * server), else the production address.
   */
  internal val serviceUrl: String
    get() = System.getProperty(CHAT_BASE_URL_PROPERTY) ?: "https://chat.messenger.example"

  const val CHAT_BASE_URL_PROPERTY = "elvefen.chat.baseUrl"

  private val httpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
      .build()
  }

  /** For the OTP sign-in of [e164]; the number travels in each request body. */
  @JvmStatic
  fun createAuthV2Api(application: Application, e164: String): AuthV2Api {
    return AuthV2Api(httpClient, serviceUrl, null, null)
  }

  @JvmStatic
  fun createPublicAuthV2Api(application: Application): AuthV2Api {
    return AuthV2Api(httpClient, serviceUrl, null, null)
  }

  /** Device 1 signs in with its ACI alone, a linked device with `aci.deviceId`. */
  @JvmStatic
  fun createPrimaryAuthV2Api(
    application: Application,
    aci: ACI,
    pni: PNI,
    e164: String,
    deviceId: Int,
    password: String
  ): AuthV2Api {
    val username = if (deviceId == 1) aci.toString() else "$aci.$deviceId"
    return AuthV2Api(httpClient, serviceUrl, username, password)
  }
}
