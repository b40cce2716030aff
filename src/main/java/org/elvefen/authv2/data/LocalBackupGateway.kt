/*
 * Declares how local backups are found, inspected and restored, and how the directory for future
 * backups is set or skipped. It also maps backup file states to errors. Defaults let an
 * implementation leave out the latest-backup lookup and directory setup.
 */
package org.elvefen.authv2.data

import kotlinx.coroutines.flow.Flow
import org.elvefen.authv2.domain.AuthBackupError
import org.thoughtcrime.securesms.util.BackupUtil

interface LocalBackupGateway {
    suspend fun findLatest(): LocalBackupInspectionResult? = null

    suspend fun inspect(uri: String): LocalBackupInspectionResult

    fun restore(stableId: String, passphrase: String): Flow<LocalBackupRestoreEvent>

    /**
     * Unless overridden, this always reports an UNKNOWN failure.
     */
    suspend fun configureFutureBackups(directoryUri: String): LocalBackupDirectoryResult =
        LocalBackupDirectoryResult.Failure(AuthBackupError.UNKNOWN)

    fun skipFutureBackupConfiguration() = Unit
}

internal fun BackupUtil.BackupFileState.toAuthBackupError(): AuthBackupError = when (this) {
    // READABLE is not an error state, so mapping it here reports UNKNOWN.
    BackupUtil.BackupFileState.READABLE -> AuthBackupError.UNKNOWN
    BackupUtil.BackupFileState.NOT_FOUND -> AuthBackupError.FILE_NOT_FOUND
    BackupUtil.BackupFileState.NOT_READABLE -> AuthBackupError.FILE_NOT_READABLE
    BackupUtil.BackupFileState.UNSUPPORTED_FILE_EXTENSION -> AuthBackupError.UNSUPPORTED_FILE
}
