/*
 * Events of a device transfer, from preflight through verification, progress, failure, completion
 * and cancel prompts; because the interface is sealed, a `when` over it can be exhaustive.
 */
package org.elvefen.transfer.domain

sealed interface TransferEvent {
  data class PreflightCompleted(val result: TransferPreflightResult) : TransferEvent
  data class PermissionDenied(val permission: TransferPermission) : TransferEvent
  data object Starting : TransferEvent
  data object DiscoveryStarted : TransferEvent
  data object NetworkConnected : TransferEvent
  /**
   * Carries the code the user compares; the old device fills it from the service status.
   */
  data class VerificationRequired(val authenticationCode: Int) : TransferEvent
  data object ServiceConnected : TransferEvent
  data object VerificationAccepted : TransferEvent
  data class ProgressChanged(val progress: TransferProgress) : TransferEvent
  data class TransferFailed(val failure: TransferFailure) : TransferEvent
  data object TransferCompleted : TransferEvent
  data object FinalizationStarted : TransferEvent
  data object ShowCancelConfirmation : TransferEvent
  data object HideCancelConfirmation : TransferEvent
  data object Retry : TransferEvent
}
