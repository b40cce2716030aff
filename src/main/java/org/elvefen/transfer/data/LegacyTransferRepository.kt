/*
 * Abstracts a device-transfer session as a stream of TransferEvents plus start, code-verification
 * and stop commands.
 */
package org.elvefen.transfer.data

import android.app.PendingIntent

import kotlinx.coroutines.flow.Flow

import org.elvefen.transfer.domain.TransferEvent

interface LegacyTransferRepository {
  val events: Flow<TransferEvent>

  fun start(pendingIntent: PendingIntent?)

  fun verifyCode(matches: Boolean)

  fun stop(clearStickyStatus: Boolean = true)
}
