/*
 * Stand-in for the device's credential service (the "credential" system service behind Android's CredentialManager),
 * which Robolectric has only as a binder that never answers, so a clearCredentialState call waits for ever. It keeps
 * in memory which apps hold a credential session with the providers; clearing ends the calling app's session and
 * answers success. Installed by [installCredentialServiceStandIn] (tests).
 */
package credentials.stub

import android.credentials.ClearCredentialStateRequest
import android.credentials.IClearCredentialStateCallback
import android.credentials.ICredentialManager
import android.os.ICancellationSignal
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

object CredentialServiceStandIn {
  /** Packages of the apps that hold a credential session. */
  val sessions: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /** [ICredentialManager.clearCredentialState], reached through the service's proxy. */
  @Suppress("unused")
  fun clearCredentialState(request: ClearCredentialStateRequest, callback: IClearCredentialStateCallback, callingPackage: String): ICancellationSignal? {
    sessions -= callingPackage
    callback.onSuccess()
    return null
  }
}

/** Makes the stand-in the device's credential service (before the app first asks for CredentialManager). */
fun installCredentialServiceStandIn() =
  ShadowServiceManager.addBinderService("credential", ICredentialManager::class.java,
    ReflectionHelpers.createDelegatingProxy(ICredentialManager::class.java, CredentialServiceStandIn))
