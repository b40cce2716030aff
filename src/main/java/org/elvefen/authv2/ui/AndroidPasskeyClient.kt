/*
 * Runs Android Credential Manager passkey registration and sign-in for an Activity and turns each
 * outcome into a PasskeyPlatformResult. Both calls first check device capability, then build a
 * request from the caller's JSON. They suspend on Credential Manager and map either the response
 * type or the thrown exception to a result. Coroutine cancellation is rethrown, while other
 * failures are logged by error type or class name only.
 */
package org.elvefen.authv2.ui

import android.app.Activity

import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException

import java.util.concurrent.CancellationException

import org.elvefen.authv2.platform.AndroidPasskeyCapabilityProvider
import org.signal.core.util.logging.Log

object AndroidPasskeyClient {
    private val TAG = Log.tag(AndroidPasskeyClient::class.java)

    /**
     * Registers a new passkey from the caller's request JSON and returns the registration response
     * JSON on Success. preferImmediatelyAvailableCredentials is fixed to true here, while
     * authenticate lets the caller choose.
     */
    suspend fun create(activity: Activity, requestJson: String): PasskeyPlatformResult {
        val capabilities = AndroidPasskeyCapabilityProvider(activity).current()
        // Returning early here means Credential Manager is never called when passkeys are
        // unusable, so the caller sees Unavailable with nothing logged.
        if (!capabilities.canUsePasskeys) return PasskeyPlatformResult.Unavailable

        return try {
            val request = CreatePublicKeyCredentialRequest(
                requestJson = requestJson,
                preferImmediatelyAvailableCredentials = true
            )
            val response = CredentialManager.create(activity).createCredential(activity, request)
            // Only a public-key response carries registrationResponseJson, so any other response
            // type counts as Failed.
            if (response is CreatePublicKeyCredentialResponse) {
                PasskeyPlatformResult.Success(response.registrationResponseJson)
            } else {
                PasskeyPlatformResult.Failed
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: CreateCredentialCancellationException) {
            // The user dismissing the prompt is an expected outcome, so it is not logged.
            PasskeyPlatformResult.Canceled
        } catch (error: CreateCredentialNoCreateOptionException) {
            Log.w(TAG, "No provider can create a passkey on this device: ${error.type}")
            PasskeyPlatformResult.Unavailable
        } catch (error: CreateCredentialProviderConfigurationException) {
            Log.w(TAG, "No Credential Manager provider is configured for passkey creation: ${error.type}")
            PasskeyPlatformResult.Unavailable
        } catch (error: CreateCredentialInterruptedException) {
            Log.w(TAG, "Passkey creation was interrupted: ${error.type}")
            PasskeyPlatformResult.Interrupted
        } catch (error: CreateCredentialException) {
            Log.w(TAG, "Credential Manager rejected passkey creation: ${error.type}")
            PasskeyPlatformResult.Failed
        } catch (error: Exception) {
            // Logs only the simple class name, not the exception message.
            Log.w(TAG, "Passkey creation failed locally: ${error.javaClass.simpleName}")
            PasskeyPlatformResult.Failed
        }
    }

    /**
     * Signs in with an existing passkey, returning the authentication response JSON on Success.
     * The preference flag defaults to false, unlike create, which always passes true.
     */
    suspend fun authenticate(
        activity: Activity,
        requestJson: String,
        preferImmediatelyAvailableCredentials: Boolean = false
    ): PasskeyPlatformResult {
        // A new capability provider is built on every call, so the check reflects the device state
        // at call time.
        val capabilities = AndroidPasskeyCapabilityProvider(activity).current()
        if (!capabilities.canUsePasskeys) return PasskeyPlatformResult.Unavailable

        return try {
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(GetPublicKeyCredentialOption(requestJson))
                .setPreferImmediatelyAvailableCredentials(preferImmediatelyAvailableCredentials)
                .build()
            // Only a PublicKeyCredential yields authenticationResponseJson; any other credential
            // type maps to Failed.
            when (val credential = CredentialManager.create(activity).getCredential(activity, request).credential) {
                is PublicKeyCredential -> PasskeyPlatformResult.Success(credential.authenticationResponseJson)
                else -> PasskeyPlatformResult.Failed
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: GetCredentialCancellationException) {
            PasskeyPlatformResult.Canceled
        } catch (error: NoCredentialException) {
            // Having no matching passkey gets its own NoCredential result, unlogged, separate from
            // a generic failure.
            PasskeyPlatformResult.NoCredential
        } catch (error: GetCredentialProviderConfigurationException) {
            Log.w(TAG, "No Credential Manager provider is configured for passkey authentication: ${error.type}")
            PasskeyPlatformResult.Unavailable
        } catch (error: GetCredentialInterruptedException) {
            Log.w(TAG, "Passkey authentication was interrupted: ${error.type}")
            PasskeyPlatformResult.Interrupted
        } catch (error: GetCredentialException) {
            // Catches any remaining retrieval error not matched by the subclasses above.
            Log.w(TAG, "Credential Manager rejected passkey authentication: ${error.type}")
            PasskeyPlatformResult.Failed
        } catch (error: Exception) {
            Log.w(TAG, "Passkey authentication failed locally: ${error.javaClass.simpleName}")
            PasskeyPlatformResult.Failed
        }
    }
}
