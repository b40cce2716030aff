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

  /** The chat server. */
  private const val SERVICE_URL = "https://chat.messenger.example"

  private val httpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
      .build()
  }

  /** For the OTP sign-in of [e164]; the number travels in each request body. */
  @JvmStatic
  fun createAuthV2Api(application: Application, e164: String): AuthV2Api {
    return AuthV2Api(httpClient, SERVICE_URL, null, null)
  }

  @JvmStatic
  fun createPublicAuthV2Api(application: Application): AuthV2Api {
    return AuthV2Api(httpClient, SERVICE_URL, null, null)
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
    return AuthV2Api(httpClient, SERVICE_URL, username, password)
  }
}
