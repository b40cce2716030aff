/*
 * Makes two account calls with the credentials saved for the registered device. linkGoogleIdentity
 * builds an auth v2 client from the stored identity and posts a protobuf link request. setGcmId
 * sends the push token as a JSON PUT with basic authorization. Both calls block and report
 * failures as IOException.
 */
package org.whispersystems.signalservice.api

import android.app.Application
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.push.AccountManagerFactory
import org.whispersystems.signalservice.api.authv2.AuthV2ServiceResponse
import org.whispersystems.signalservice.internal.util.JsonUtil
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.LinkFederatedIdentityRequest
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos.LinkFederatedIdentityResponse
import java.io.IOException
import java.util.UUID

/** Account calls of the registered device to the chat server, signed in with the stored credentials. */
class SignalServiceAccountManager(private val application: Application) {

  /** Links the Google identity of [firebaseIdToken] to the account as a sign-in method. */
  @Throws(IOException::class)
  fun linkGoogleIdentity(firebaseIdToken: String): AuthV2ServiceResponse<LinkFederatedIdentityResponse> {
    val account = SignalStore.account()
    // A missing ACI or PNI throws before any request is made; a missing number or password is sent
    // as empty text instead.
    val api = AccountManagerFactory.createPrimaryAuthV2Api(
      application,
      account.aci ?: throw IOException("No registered account"),
      account.pni ?: throw IOException("No registered account"),
      account.e164.orEmpty(),
      account.deviceId,
      account.servicePassword.orEmpty()
    )
    val request = LinkFederatedIdentityRequest.newBuilder().setFirebaseIdToken(firebaseIdToken).build()
    // Each call uses a fresh random UUID as its Idempotency-Key, so repeating the call counts as a
    // new request.
    return api.linkFederatedIdentity(request.toByteArray(), UUID.randomUUID())
  }

  /** Registers the device's FCM token with the chat server, as registration does. */
  @Throws(IOException::class)
  fun setGcmId(token: String) {
    val account = SignalStore.account()
    val aci = account.aci ?: throw IOException("No registered account")
    // The primary device (id 1) signs in with the bare ACI; any other device appends its id, so
    // device 3 signs in with the ACI followed by ".3".
    val username = if (account.deviceId == 1) aci.toString() else "$aci.${account.deviceId}"
    // All trailing slashes of the base URL are trimmed, so the path joins to it with exactly one
    // slash.
    val request = Request.Builder()
      .url(AccountManagerFactory.serviceUrl.trimEnd('/') + "/v1/accounts/gcm/")
      .header("Authorization", Credentials.basic(username, account.servicePassword.orEmpty()))
      .put(JsonUtil.toJson(mapOf("gcmRegistrationId" to token, "webSocketChannel" to true)).toRequestBody("application/json".toMediaType()))
      .build()
    // use closes the response whether or not the status is good; any non-2xx status becomes an
    // IOException that carries the code.
    ApplicationDependencies.getOkHttpClient().newCall(request).execute().use { response ->
      if (!response.isSuccessful) throw IOException("Chat server answered HTTP ${response.code} to the token")
    }
  }
}
