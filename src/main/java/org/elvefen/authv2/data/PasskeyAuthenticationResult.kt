package org.elvefen.authv2.data

import androidx.compose.runtime.internal.StabilityInferred
import org.elvefen.authv2.domain.AccountRestriction

/**
 * Outcome of finishing a passkey sign-in. Only Success carries an identity. Blocked carries the
 * restriction, and every other case carries no data.
 */
sealed interface PasskeyAuthenticationResult {
  @StabilityInferred(parameters = 0)
  data class Success(val identity: VerifiedAuthIdentity) : PasskeyAuthenticationResult

  @StabilityInferred(parameters = 0)
  data object AuthenticationFailed : PasskeyAuthenticationResult

  @StabilityInferred(parameters = 0)
  data object RateLimited : PasskeyAuthenticationResult

  @StabilityInferred(parameters = 0)
  data class Blocked(val restriction: AccountRestriction) : PasskeyAuthenticationResult

  @StabilityInferred(parameters = 0)
  data object CeremonyExpired : PasskeyAuthenticationResult

  @StabilityInferred(parameters = 0)
  data object ProtocolFailure : PasskeyAuthenticationResult

  @StabilityInferred(parameters = 0)
  data object DeliveryUnknown : PasskeyAuthenticationResult

  @StabilityInferred(parameters = 0)
  data object BootstrapStorageFailure : PasskeyAuthenticationResult

  @StabilityInferred(parameters = 0)
  data object DependencyUnavailable : PasskeyAuthenticationResult
}
