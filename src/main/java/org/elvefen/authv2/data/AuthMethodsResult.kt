/*
 * Models the outcome of an auth-methods call as either a Success carrying a value or one of
 * several fixed failure outcomes.
 */
package org.elvefen.authv2.data

/**
 * T is covariant, so each failure object, typed with Nothing, fits any AuthMethodsResult<T>
 * without its own type argument.
 */
sealed interface AuthMethodsResult<out T> {
  data class Success<T>(val value: T) : AuthMethodsResult<T>
  data object RecentAuthRequired : AuthMethodsResult<Nothing>
  data object RecentAuthExpired : AuthMethodsResult<Nothing>
  data object NotLinked : AuthMethodsResult<Nothing>
  data object ProtectionRequirementsNotMet : AuthMethodsResult<Nothing>
  data object PasskeyLimitReached : AuthMethodsResult<Nothing>
  data object Rejected : AuthMethodsResult<Nothing>
  data object Conflict : AuthMethodsResult<Nothing>
  data object RateLimited : AuthMethodsResult<Nothing>
  data object AuthenticationRequired : AuthMethodsResult<Nothing>
  data object DependencyUnavailable : AuthMethodsResult<Nothing>
  data object NetworkFailure : AuthMethodsResult<Nothing>
  data object DeliveryUnknown : AuthMethodsResult<Nothing>
  data object ProtocolFailure : AuthMethodsResult<Nothing>
}
