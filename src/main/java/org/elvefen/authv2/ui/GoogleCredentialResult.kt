/*
 * Sealed outcomes of a Google credential request, so a when over them can be exhaustive; only
 * Success carries data, and the five others are singletons.
 */
package org.elvefen.authv2.ui

sealed interface GoogleCredentialResult {
    data class Success(val firebaseIdToken: String) : GoogleCredentialResult

    data object Canceled : GoogleCredentialResult

    data object NoCredential : GoogleCredentialResult

    data object Unavailable : GoogleCredentialResult

    data object NetworkFailure : GoogleCredentialResult

    data object Failed : GoogleCredentialResult
}
