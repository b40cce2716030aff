package org.thoughtcrime.securesms.gcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import org.elvefen.notifications.push.PushNotifications
import org.koin.android.ext.android.inject
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.keyvalue.SignalStore

/**
 * The host's Firebase messaging service. A push's data goes to the social layer
 * ([PushNotifications.receive]); a new token goes to the chat server, where registration sends
 * the token that [FcmUtil] gives.
 */
class FcmReceiveService : FirebaseMessagingService() {

  private val pushNotifications: PushNotifications by inject()

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    if (!pushNotifications.receive(remoteMessage.data)) {
      // The legacy format: this build holds no host handler of it, so it is only logged.
      Log.i(TAG, "Legacy push ${remoteMessage.messageId}, not handled.")
    }
  }

  override fun onNewToken(token: String) {
    if (!SignalStore.account().isRegistered) return
    try {
      ApplicationDependencies.getSignalServiceAccountManager().setGcmId(token)
    } catch (e: IOException) {
      Log.w(TAG, "The new token did not reach the chat server.", e)
    }
  }

  private companion object {
    val TAG = Log.tag(FcmReceiveService::class.java)
  }
}
