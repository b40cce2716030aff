/*
 * Closed set of outcomes for finishing a passkey sign-in, matched exhaustively by callers: Success
 * carries the verified identity, Blocked carries the account restriction, and the seven remaining
 * cases are payload-free failure kinds.
 */
package org.elvefen.authv2.data

import org.elvefen.authv2.domain.AccountRestriction

sealed interface PasskeyAuthenticationResult {
  data class Success(val identity: VerifiedAuthIdentity) : PasskeyAuthenticationResult

  data object AuthenticationFailed : PasskeyAuthenticationResult

  data object RateLimited : PasskeyAuthenticationResult

  data class Blocked(val restriction: AccountRestriction) : PasskeyAuthenticationResult

  data object CeremonyExpired : PasskeyAuthenticationResult

  data object ProtocolFailure : PasskeyAuthenticationResult

  data object DeliveryUnknown : PasskeyAuthenticationResult

  data object BootstrapStorageFailure : PasskeyAuthenticationResult

  data object DependencyUnavailable : PasskeyAuthenticationResult
}
