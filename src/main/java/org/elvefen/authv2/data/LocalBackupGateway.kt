package org.elvefen.authv2.data

import kotlinx.coroutines.flow.Flow
import org.elvefen.authv2.domain.AuthBackupError

interface LocalBackupGateway {
    /**
     * By default nothing is found automatically, and configuring backups fails with UNKNOWN unless
     * overridden.
     */
    suspend fun findLatest(): LocalBackupInspectionResult? = null

    suspend fun inspect(uri: String): LocalBackupInspectionResult

    fun restore(stableId: String, passphrase: String): Flow<LocalBackupRestoreEvent>

    suspend fun configureFutureBackups(directoryUri: String): LocalBackupDirectoryResult =
        LocalBackupDirectoryResult.Failure(AuthBackupError.UNKNOWN)

    fun skipFutureBackupConfiguration() = Unit
}
