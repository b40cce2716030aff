@file:JvmName("TransferV2ViewModelKt")

package org.elvefen.transfer.ui

import android.os.Build
import org.elvefen.transfer.data.AndroidTransferPreflight
import org.elvefen.transfer.domain.TransferPermission
import org.elvefen.transfer.domain.TransferPreflightPolicy
import org.elvefen.transfer.domain.TransferStage

/**
 * These stages count as a running session. It blocks new preflight checks and is stopped when the
 * ViewModel is cleared.
 */
internal fun TransferStage.isActiveSession(): Boolean {
  return this == TransferStage.Preparing ||
    this == TransferStage.Searching ||
    this == TransferStage.Connecting ||
    this is TransferStage.VerifyCode ||
    this == TransferStage.WaitingForOtherDevice ||
    this is TransferStage.Transferring ||
    this == TransferStage.Finalizing
}

/**
 * The required permission depends on the device's SDK level.
 */
internal fun AndroidTransferPreflight.Companion.permissionNameToDomain(): TransferPermission {
  return TransferPreflightPolicy.requiredPermission(Build.VERSION.SDK_INT)
}
