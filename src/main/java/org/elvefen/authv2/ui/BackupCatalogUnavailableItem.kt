/*
 * Renders the unavailable-catalog state as a list item whose retry action sends RetryBackupCatalog
 * through the caller's intent handler.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.elvefen.authv2.domain.AuthV2Intent

@Composable
internal fun LazyItemScope.BackupCatalogUnavailableItem(
  onIntent: (AuthV2Intent) -> Unit
) {
  BackupCatalogUnavailable(
    { onIntent(AuthV2Intent.RetryBackupCatalog) }
  )
}
