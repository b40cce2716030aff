/*
 * Mirrors the cloud collector for local restore events, with one difference. Its Completed event
 * carries requiresBackupDirectory, which it passes on to the reducer. Progress goes to
 * emitBackupProgress, and failures become BackupOperationFailed.
 */
package org.elvefen.authv2.ui

import kotlinx.coroutines.flow.FlowCollector
import org.elvefen.authv2.data.LocalBackupRestoreEvent
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer

internal class LocalBackupRestoreCollector(
  private val viewModel: AuthCoordinatorViewModel
) : FlowCollector<LocalBackupRestoreEvent> {
  override suspend fun emit(event: LocalBackupRestoreEvent) {
    when (event) {
      is LocalBackupRestoreEvent.Progress -> viewModel.emitBackupProgress(
        phase = event.phase,
        processedBytes = event.processedBytes,
        totalBytes = event.totalBytes,
        percent = event.percent,
        null
      )
      is LocalBackupRestoreEvent.Completed -> {
        // Unlike the cloud path, completion here passes the event's requiresBackupDirectory flag
        // into the intent.
        viewModel.mutableState.value = AuthV2Reducer.reduce(
          viewModel.mutableState.value,
          AuthV2Intent.BackupRestoreCompleted(event.requiresBackupDirectory)
        )
        // The checkpoint is read after the reduce, so the post-completion checkpoint is stored.
        viewModel.persistSafeCheckpoint(viewModel.mutableState.value.checkpoint)
      }
      is LocalBackupRestoreEvent.Failed -> viewModel.mutableState.value = AuthV2Reducer.reduce(
        viewModel.mutableState.value,
        AuthV2Intent.BackupOperationFailed(event.error)
      )
    }
  }
}
