package org.whispersystems.signalservice.api

import android.app.Application
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.push.AccountManagerFactory
import org.whispersystems.signalservice.api.authv2.AuthV2ServiceResponse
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
    val api = AccountManagerFactory.createPrimaryAuthV2Api(
      application,
      account.aci ?: throw IOException("No registered account"),
      account.pni ?: throw IOException("No registered account"),
      account.e164.orEmpty(),
      account.deviceId,
      account.servicePassword.orEmpty()
    )
    val request = LinkFederatedIdentityRequest.newBuilder().setFirebaseIdToken(firebaseIdToken).build()
    return api.linkFederatedIdentity(request.toByteArray(), UUID.randomUUID())
  }
}
