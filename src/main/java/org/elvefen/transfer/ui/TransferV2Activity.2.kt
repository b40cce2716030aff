package org.elvefen.transfer.ui

import org.elvefen.transfer.domain.TransferStage

/** Стадии, во время которых экран не должен гаснуть. */
private fun TransferStage.keepsScreenOn(): Boolean = when (this) {
    // Only the listed stages keep the screen on; VerifyCode and Transferring match by type,
    // whatever they carry.
    TransferStage.Preparing,
    TransferStage.Searching,
    TransferStage.Connecting,
    is TransferStage.VerifyCode,
    TransferStage.WaitingForOtherDevice,
    is TransferStage.Transferring,
    TransferStage.Finalizing -> true

    else -> false
}
