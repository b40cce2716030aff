package org.elvefen.authv2.data

/**
 * Authenticates a Firebase Google identity with the backend.
 */
interface FederatedAuthenticationGateway {
  suspend fun authenticateWithGoogle(firebaseIdToken: String): FederatedAuthenticationResult
  suspend fun retryAuthenticationCompletion(): FederatedAuthenticationResult
  suspend fun abandonAuthentication()
}
