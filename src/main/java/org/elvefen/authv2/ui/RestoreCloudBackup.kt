/*
 * Suspends while collecting the restore flow, handling each event with
 * CloudBackupRestoreCollector.
 */
package org.elvefen.authv2.ui

import org.elvefen.authv2.data.CloudBackupGateway

internal suspend fun AuthCoordinatorViewModel.restoreCloudBackup(gateway: CloudBackupGateway, stableId: String) {
  gateway.restore(stableId).collect(CloudBackupRestoreCollector(this))
}
