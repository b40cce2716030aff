/*
 * Restore progress is reported as a closed set of events, letting collectors match exhaustively on
 * progress, completion or failure.
 */
package org.elvefen.authv2.data

import org.elvefen.authv2.domain.AuthBackupError
import org.elvefen.authv2.domain.AuthBackupRestorePhase

/** Events emitted while a local backup is being restored. */
sealed interface LocalBackupRestoreEvent {
    /**
     * Carries raw byte counts alongside a precomputed percent.
     */
    data class Progress(
        val phase: AuthBackupRestorePhase,
        val processedBytes: Long,
        val totalBytes: Long,
        val percent: Int,
    ) : LocalBackupRestoreEvent

    data class Completed(
        val requiresBackupDirectory: Boolean,
    ) : LocalBackupRestoreEvent

    data class Failed(
        val error: AuthBackupError,
    ) : LocalBackupRestoreEvent
}
