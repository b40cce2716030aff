/*
 * Passkey contract: each prepare call yields a ceremony, and the matching complete call takes that
 * ceremony plus the platform's JSON response, while retry and abandon act without one. A helper
 * turns a service response into a short log label.
 */
package org.elvefen.authv2.data

import org.whispersystems.signalservice.api.authv2.AuthV2ServiceResponse

interface PasskeyGateway {
  suspend fun prepareRegistration(): PasskeyPreparationResult<PasskeyRegistrationCeremony>
  suspend fun completeRegistration(
    ceremony: PasskeyRegistrationCeremony,
    platformResponseJson: String,
    displayName: String
  ): PasskeyRegistrationResult

  suspend fun prepareAuthentication(
    e164Hint: String? = null
  ): PasskeyPreparationResult<PasskeyAuthenticationCeremony>

  suspend fun completeAuthentication(
    ceremony: PasskeyAuthenticationCeremony,
    platformResponseJson: String
  ): PasskeyAuthenticationResult

  suspend fun retryRegistrationCompletion(): PasskeyRegistrationResult?
  suspend fun retryAuthenticationCompletion(): PasskeyAuthenticationResult?
  suspend fun abandonRegistration()
  suspend fun abandonAuthentication()
}

internal fun <T : Any> AuthV2ServiceResponse<T>.logResultCode(): String {
  return if (isSuccessful) {
    "success"
  } else {
    // Uses the error code's enum name when present; an absent error or code gives "missing_error".
    error.orElse(null)?.code?.name ?: "missing_error"
  }
}
