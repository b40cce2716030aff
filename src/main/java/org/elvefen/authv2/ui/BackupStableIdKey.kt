/*
 * Supplies each backup's stableId as its lazy list item key.
 */
package org.elvefen.authv2.ui

import org.elvefen.authv2.domain.AuthBackupDescriptor

internal val BackupStableIdKey: (AuthBackupDescriptor) -> String = { backup: AuthBackupDescriptor ->
  backup.stableId
}
