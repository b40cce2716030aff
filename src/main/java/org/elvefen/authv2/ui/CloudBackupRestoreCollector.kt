/*
 * Turns each cloud restore event into view-model updates. Progress events are forwarded to
 * emitBackupProgress with a null final argument. Completion and failure are folded into the shared
 * mutable state through AuthV2Reducer.
 */
package org.elvefen.authv2.ui

import kotlinx.coroutines.flow.FlowCollector
import org.elvefen.authv2.data.CloudBackupRestoreEvent
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer

internal class CloudBackupRestoreCollector(
  private val viewModel: AuthCoordinatorViewModel
) : FlowCollector<CloudBackupRestoreEvent> {
  override suspend fun emit(event: CloudBackupRestoreEvent) {
    when (event) {
      is CloudBackupRestoreEvent.Progress -> viewModel.emitBackupProgress(
        phase = event.phase,
        processedBytes = event.processedBytes,
        totalBytes = event.totalBytes,
        percent = event.percent,
        null
      )
      CloudBackupRestoreEvent.Completed -> {
        viewModel.mutableState.value = AuthV2Reducer.reduce(viewModel.mutableState.value, AuthV2Intent.BackupRestoreCompleted())
        // State is read again after the assignment, so the saved checkpoint is the one
        // BackupRestoreCompleted produced, not the prior one.
        viewModel.persistSafeCheckpoint(viewModel.mutableState.value.checkpoint)
      }
      is CloudBackupRestoreEvent.Failed -> viewModel.mutableState.value = AuthV2Reducer.reduce(
        viewModel.mutableState.value,
        AuthV2Intent.BackupOperationFailed(event.error)
      )
    }
  }
}
