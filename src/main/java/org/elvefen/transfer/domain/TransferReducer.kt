/*
 * Pure state transition: each TransferEvent maps the current TransferUiState to a new one, usually
 * replacing the stage and sometimes clearing the cancel confirmation flag. Preflight results are
 * translated into matching stages, and verification codes are formatted as fixed-length strings.
 * The cancel dialog may only open in the stages that canCancel lists. The reducer keeps no state
 * of its own, so callers must pass the returned state into the next call.
 */
package org.elvefen.transfer.domain

object TransferReducer {
    /**
     * Codes are zero-padded up to this length but never truncated: 4821 becomes 0004821, and -5
     * becomes 0000000.
     */
    private const val SAS_CODE_LENGTH = 7

    fun reduce(
        state: TransferUiState,
        event: TransferEvent,
    ): TransferUiState = when (event) {
        is TransferEvent.PreflightCompleted -> state.copy(stage = event.result.toStage(), showCancelConfirmation = false)
        is TransferEvent.PermissionDenied -> state.copy(
            stage = TransferStage.PermissionRequired(event.permission, wasDenied = true),
            showCancelConfirmation = false,
        )
        // These progress stages leave showCancelConfirmation as it is, so an open cancel dialog
        // stays open across stage and progress updates.
        TransferEvent.Starting -> state.copy(stage = TransferStage.Preparing)
        TransferEvent.DiscoveryStarted -> state.copy(stage = TransferStage.Searching)
        TransferEvent.NetworkConnected -> state.copy(stage = TransferStage.Connecting)
        is TransferEvent.VerificationRequired -> state.copy(
            stage = TransferStage.VerifyCode(event.authenticationCode.toSasCode()),
        )
        TransferEvent.VerificationAccepted -> state.copy(stage = TransferStage.WaitingForOtherDevice)
        // Transfer starts from zero items and no fraction.
        TransferEvent.ServiceConnected -> state.copy(stage = TransferStage.Transferring(TransferProgress()))
        is TransferEvent.ProgressChanged -> state.copy(stage = TransferStage.Transferring(event.progress))
        TransferEvent.FinalizationStarted -> state.copy(stage = TransferStage.Finalizing)
        // Terminal stages always close the cancel dialog.
        TransferEvent.TransferCompleted -> state.copy(stage = TransferStage.Completed, showCancelConfirmation = false)
        is TransferEvent.TransferFailed -> state.copy(stage = TransferStage.Failed(event.failure), showCancelConfirmation = false)
        // From a stage that cannot be cancelled, such as Completed, the same state comes back
        // unchanged.
        TransferEvent.ShowCancelConfirmation -> if (state.stage.canCancel()) state.copy(showCancelConfirmation = true) else state
        TransferEvent.HideCancelConfirmation -> state.copy(showCancelConfirmation = false)
        // Retry goes back to the environment check rather than straight to Preparing.
        TransferEvent.Retry -> state.copy(stage = TransferStage.CheckingEnvironment, showCancelConfirmation = false)
    }

    /**
     * PermissionRequired from preflight leaves wasDenied at its default, unlike the
     * PermissionDenied event, which sets it to true.
     */
    private fun TransferPreflightResult.toStage(): TransferStage = when (this) {
        TransferPreflightResult.Ready -> TransferStage.Preparing
        is TransferPreflightResult.PermissionRequired -> TransferStage.PermissionRequired(permission)
        TransferPreflightResult.LocationServicesDisabled -> TransferStage.LocationServicesDisabled
        TransferPreflightResult.WifiDisabled -> TransferStage.WifiDisabled
        is TransferPreflightResult.Unavailable -> TransferStage.Unavailable(reason)
    }

    // Negative codes are clamped to zero, then left-padded with zeros to the fixed code length.
    private fun Int.toSasCode(): String =
        coerceAtLeast(0).toString().padStart(SAS_CODE_LENGTH, '0')

    /**
     * True for stages from the environment check through finalizing, and false for blocker and
     * terminal stages.
     */
    private fun TransferStage.canCancel(): Boolean = when (this) {
        TransferStage.CheckingEnvironment,
        TransferStage.Preparing,
        TransferStage.Searching,
        TransferStage.Connecting,
        is TransferStage.VerifyCode,
        TransferStage.WaitingForOtherDevice,
        is TransferStage.Transferring,
        TransferStage.Finalizing,
        -> true
        is TransferStage.PermissionRequired,
        TransferStage.LocationServicesDisabled,
        TransferStage.WifiDisabled,
        is TransferStage.Unavailable,
        TransferStage.Completed,
        is TransferStage.Failed,
        -> false
    }
}
