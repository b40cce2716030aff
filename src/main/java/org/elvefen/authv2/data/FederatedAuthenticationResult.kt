/*
 * Lists every outcome a federated sign-in attempt can end in as one sealed type, so an exhaustive
 * `when` over it must handle each of the nine cases.
 */
package org.elvefen.authv2.data

import org.elvefen.authv2.domain.AccountRestriction

sealed interface FederatedAuthenticationResult {
  /**
   * Success and Blocked are the only cases with fields; the other seven are data objects, so they
   * compare equal by type alone.
   */
  data class Success(val identity: VerifiedAuthIdentity) : FederatedAuthenticationResult
  data object IdentityNotLinked : FederatedAuthenticationResult
  data object AuthenticationFailed : FederatedAuthenticationResult
  data class Blocked(val restriction: AccountRestriction) : FederatedAuthenticationResult
  data object RateLimited : FederatedAuthenticationResult
  data object DependencyUnavailable : FederatedAuthenticationResult
  data object DeliveryUnknown : FederatedAuthenticationResult
  data object BootstrapStorageFailure : FederatedAuthenticationResult
  data object ProtocolFailure : FederatedAuthenticationResult
}
