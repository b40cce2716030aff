/*
 * Adds one source card per backup descriptor to a lazy list, keyed by stable id so rows keep their
 * identity as the list changes. Each card's tap becomes an intent passed to the caller.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import org.elvefen.authv2.domain.AuthBackupDescriptor
import org.elvefen.authv2.domain.AuthBackupSource
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2State

internal fun LazyListScope.backupSourceItems(
  items: List<AuthBackupDescriptor>,
  state: AuthV2State,
  onIntent: (AuthV2Intent) -> Unit
) {
  items(items, key = BackupStableIdKey) { backup ->
    // Only local backups show the inspecting state while a local backup is being inspected.
    val inspecting = state.isLocalBackupInspecting && backup.source == AuthBackupSource.LOCAL
    BackupSourceCard(
      backup,
      inspecting,
      {
        // A local backup that requires user selection sends ChooseLocalBackup instead of
        // SelectBackup. Any other backup, including every non-local one, sends SelectBackup with
        // its stableId.
        onIntent(
          if (backup.source == AuthBackupSource.LOCAL && backup.requiresUserSelection) {
            AuthV2Intent.ChooseLocalBackup
          } else {
            AuthV2Intent.SelectBackup(backup.stableId)
          }
        )
      }
    )
  }
}
