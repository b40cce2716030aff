package org.thoughtcrime.securesms.util

import androidx.annotation.WorkerThread
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.push.SignalServiceNetworkAccess
import java.io.IOException

/**
 * Profile helpers of the host (stands in for the missing host class): [refreshToken] gets a new
 * social API token for the registered account.
 */
object ProfileUtil {

  private val TAG = Log.tag(ProfileUtil::class.java)

  const val TOKEN_PATH = "/api/v1/auth/token"

  /**
   * Asks the server for a new social token with the account's credentials (ACI.deviceId and the
   * service password, HTTP basic auth; answer `{"token": "..."}`), stores it as
   * [org.thoughtcrime.securesms.keyvalue.AccountValues.socialToken] and returns it. Null when the
   * account has no credentials or the server gives no token.
   */
  @JvmStatic
  @WorkerThread
  fun refreshToken(): String? {
    val account = SignalStore.account()
    val aci = account.aci ?: return null
    val password = account.servicePassword ?: return null

    val request = Request.Builder()
      .url(SignalServiceNetworkAccess.serviceUrl() + TOKEN_PATH)
      .header("Authorization", Credentials.basic("$aci.${account.deviceId}", password))
      .post(ByteArray(0).toRequestBody())
      .build()

    return try {
      ApplicationDependencies.getOkHttpClient().newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
          Log.w(TAG, "Token refresh failed: ${response.code}")
          return null
        }
        val token = JSONObject(response.body?.string().orEmpty()).optString("token").takeIf { it.isNotBlank() } ?: return null
        account.socialToken = token
        token
      }
    } catch (e: IOException) {
      Log.w(TAG, "Token refresh failed", e)
      null
    } catch (e: JSONException) {
      Log.w(TAG, "Malformed token response", e)
      null
    }
  }
}
