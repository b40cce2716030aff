package org.elvefen.authv2.data

import androidx.compose.runtime.internal.StabilityInferred

/**
 * T is covariant, so the Nothing-typed failure objects fit any ceremony type. Only Ready holds a
 * ceremony.
 */
sealed interface PasskeyPreparationResult<out T> {
  @StabilityInferred(parameters = 0)
  data class Ready<T>(val ceremony: T) : PasskeyPreparationResult<T>

  @StabilityInferred(parameters = 0)
  data object AuthenticationRequired : PasskeyPreparationResult<Nothing>

  @StabilityInferred(parameters = 0)
  data object NetworkUnavailable : PasskeyPreparationResult<Nothing>

  @StabilityInferred(parameters = 0)
  data object Disabled : PasskeyPreparationResult<Nothing>

  @StabilityInferred(parameters = 0)
  data object ProtocolFailure : PasskeyPreparationResult<Nothing>

  @StabilityInferred(parameters = 0)
  data object DependencyUnavailable : PasskeyPreparationResult<Nothing>
}
