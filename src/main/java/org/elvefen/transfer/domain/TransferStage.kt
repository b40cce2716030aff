/*
 * Models every step of a transfer screen as one closed set of states, so a `when` over them can be
 * exhaustive. Steps with no data are objects, while steps that need data are classes carrying it.
 * For example, `Unavailable` carries a reason, `Transferring` carries progress and `Failed`
 * carries a failure.
 */
package org.elvefen.transfer.domain

sealed interface TransferStage {
    data object CheckingEnvironment : TransferStage

    data class Unavailable(
        val reason: TransferUnavailableReason
    ) : TransferStage

    /**
     * `wasDenied` defaults to false, so a first request and a repeat after denial are distinct
     * states.
     */
    data class PermissionRequired(
        val permission: TransferPermission,
        val wasDenied: Boolean = false
    ) : TransferStage

    data object WifiDisabled : TransferStage

    data object LocationServicesDisabled : TransferStage

    data object Preparing : TransferStage

    data object Searching : TransferStage

    /**
     * Holds the code string shown for comparison.
     */
    data class VerifyCode(
        val code: String
    ) : TransferStage

    data object WaitingForOtherDevice : TransferStage

    data object Connecting : TransferStage

    data class Transferring(
        val progress: TransferProgress
    ) : TransferStage

    data object Finalizing : TransferStage

    data object Completed : TransferStage

    data class Failed(
        val failure: TransferFailure
    ) : TransferStage
}
