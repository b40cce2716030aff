/*
 * Models restore stream events: progress reports with phase, byte counts and percentage, a single
 * completion marker, or a failure carrying a domain error.
 */
package org.elvefen.authv2.data

import org.elvefen.authv2.domain.AuthBackupError
import org.elvefen.authv2.domain.AuthBackupRestorePhase

sealed interface CloudBackupRestoreEvent {
    data class Progress(
        val phase: AuthBackupRestorePhase,
        val processedBytes: Long,
        val totalBytes: Long,
        val percent: Int,
    ) : CloudBackupRestoreEvent

    data object Completed : CloudBackupRestoreEvent

    data class Failed(
        val error: AuthBackupError,
    ) : CloudBackupRestoreEvent
}
