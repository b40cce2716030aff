/*
 * Outcome of preparing a passkey ceremony: only Ready carries a ceremony, and the other five use
 * Nothing, so covariance lets them fit any ceremony type.
 */
package org.elvefen.authv2.data

sealed interface PasskeyPreparationResult<out T> {
  data class Ready<T>(val ceremony: T) : PasskeyPreparationResult<T>

  data object AuthenticationRequired : PasskeyPreparationResult<Nothing>

  data object NetworkUnavailable : PasskeyPreparationResult<Nothing>

  data object Disabled : PasskeyPreparationResult<Nothing>

  data object ProtocolFailure : PasskeyPreparationResult<Nothing>

  data object DependencyUnavailable : PasskeyPreparationResult<Nothing>
}
