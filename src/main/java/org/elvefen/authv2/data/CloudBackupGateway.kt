/*
 * Pairs a suspending backup lookup with a restore call that streams events.
 */
package org.elvefen.authv2.data

import kotlinx.coroutines.flow.Flow

internal interface CloudBackupGateway {
    suspend fun findLatest(): CloudBackupInspectionResult?

    fun restore(stableId: String): Flow<CloudBackupRestoreEvent>
}
