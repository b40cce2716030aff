/*
 * Clears the credential state held by the Credential Manager provider at logout, using a manager
 * built from the application context. Only coroutine cancellation escapes the call; every other
 * failure is logged and the logout goes on.
 */
package org.elvefen.authv2.platform

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.ClearCredentialException
import java.util.concurrent.CancellationException
import org.signal.core.util.logging.Log

object AndroidCredentialSessionManager {
  private val TAG = Log.tag(AndroidCredentialSessionManager::class.java)

  /**
   * Clears provider-held credential state during logout. Failures are logged and swallowed;
   * only cancellation is rethrown.
   */
  suspend fun clearAfterLogout(context: Context) {
    try {
      CredentialManager.create(context.applicationContext)
        .clearCredentialState(ClearCredentialStateRequest())
    } catch (e: CancellationException) {
      // Caught before the general Exception case, which would otherwise swallow it and stop the
      // cancellation from reaching the coroutine.
      throw e
    } catch (e: ClearCredentialException) {
      // Logs only the exception's type, with no stack trace.
      Log.w(TAG, "Credential provider session could not be cleared during logout: ${e.type}")
    } catch (e: Exception) {
      Log.w(TAG, "Credential provider session cleanup failed during logout", e)
    }
  }
}
