/*
 * Bundles role, the current stage starting at CheckingEnvironment, and a cancel-dialog flag.
 */
package org.elvefen.transfer.domain

data class TransferUiState(
    val role: TransferRole,
    val stage: TransferStage = TransferStage.CheckingEnvironment,
    val showCancelConfirmation: Boolean = false
)
