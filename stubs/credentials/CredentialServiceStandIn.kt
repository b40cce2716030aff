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
import android.os.IBinder
import android.os.ICancellationSignal
import android.os.IInterface
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.shadows.ShadowServiceManager

object CredentialServiceStandIn : IInterface {
  /** Packages of the apps that hold a credential session. */
  val sessions: MutableSet<String> = ConcurrentHashMap.newKeySet()

  override fun asBinder(): IBinder? = null

  /** Called through Robolectric's binder proxy with the arguments of [ICredentialManager.clearCredentialState]. */
  @Suppress("unused")
  fun clearCredentialState(request: ClearCredentialStateRequest, callback: IClearCredentialStateCallback, callingPackage: String): ICancellationSignal? {
    sessions -= callingPackage
    callback.onSuccess()
    return null
  }
}

/** Makes the stand-in the device's credential service (before the app first asks for CredentialManager). */
fun installCredentialServiceStandIn() =
  ShadowServiceManager.addBinderService("credential", ICredentialManager::class.java, CredentialServiceStandIn)
