/*
 * Gets a Firebase ID token by running a Google sign-in through Credential Manager, trading the
 * Google ID token for a Firebase sign-in, and reading a freshly refreshed token from the signed-in
 * user. Every outcome comes back as a GoogleCredentialResult rather than as an exception, except
 * coroutine cancellation. The Firebase session lasts for one call only, because a finally block
 * signs out after both success and failure, so callers keep only the returned token string.
 */
package org.elvefen.authv2.ui

import android.app.Activity
import android.content.MutableContextWrapper
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.GoogleAuthProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await
import org.signal.core.util.logging.Log

object AndroidGoogleCredentialClient {
  private val TAG = Log.tag(AndroidGoogleCredentialClient::class.java)

  suspend fun acquireFreshFirebaseIdToken(activity: Activity, serverClientId: String): GoogleCredentialResult {
    // A blank ID (empty or whitespace only) returns Unavailable before any request is built or
    // Firebase is touched.
    if (serverClientId.isBlank()) return GoogleCredentialResult.Unavailable
    try {
      val googleIdOption = GetSignInWithGoogleOption.Builder(serverClientId).build()
      val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
      val credentialManager = CredentialManager.create(activity)
      val result = credentialManager.getCredential(MutableContextWrapper(activity), request)
      val credential = result.credential
      // Any credential that is not a Google ID token custom credential maps to Failed, not
      // NoCredential.
      if (credential !is CustomCredential || credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) return GoogleCredentialResult.Failed
      val googleIdToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
      // The null argument means Firebase receives only the ID token, with no access token.
      val firebaseCredential = GoogleAuthProvider.getCredential(googleIdToken, null)
      val authResult = FirebaseAuth.getInstance().signInWithCredential(firebaseCredential).await()
      val firebaseUser = authResult.user ?: return GoogleCredentialResult.Failed
      // Passing true forces a server refresh instead of a cached token, and a null or blank token
      // becomes Failed.
      val firebaseIdToken = firebaseUser.getIdToken(true).await().token
      return if (firebaseIdToken.isNullOrBlank()) GoogleCredentialResult.Failed else GoogleCredentialResult.Success(firebaseIdToken)
    } catch (e: CancellationException) {
      throw e
    } catch (e: GetCredentialCancellationException) {
      return GoogleCredentialResult.Canceled
    } catch (e: NoCredentialException) {
      return GoogleCredentialResult.NoCredential
    } catch (e: GetCredentialProviderConfigurationException) {
      Log.w(TAG, "No Credential Manager provider is configured for Google authentication: ${e.type}")
      return GoogleCredentialResult.Unavailable
    } catch (e: GetCredentialInterruptedException) {
      Log.w(TAG, "Google Credential Manager flow was interrupted: ${e.type}")
      return GoogleCredentialResult.Failed
    } catch (e: GoogleIdTokenParsingException) {
      Log.w(TAG, "Google credential response could not be parsed", e)
      return GoogleCredentialResult.Failed
    } catch (e: FirebaseNetworkException) {
      Log.w(TAG, "Firebase Google authentication is temporarily unavailable")
      return GoogleCredentialResult.NetworkFailure
    } catch (e: FirebaseAuthException) {
      Log.w(TAG, "Firebase rejected Google authentication code=${e.errorCode}")
      return GoogleCredentialResult.Failed
    } catch (e: GetCredentialException) {
      Log.w(TAG, "Credential Manager rejected Google authentication: ${e.type}")
      return GoogleCredentialResult.Failed
    } catch (e: Exception) {
      Log.w(TAG, "Google authentication failed locally: ${e.javaClass.simpleName}")
      return GoogleCredentialResult.Failed
    } finally {
      clearFirebaseSession()
    }
  }

  /**
   * This signs out the shared FirebaseAuth instance, so it also ends any session that other code
   * started on it.
   */
  fun clearFirebaseSession() {
    FirebaseAuth.getInstance().signOut()
  }
}
