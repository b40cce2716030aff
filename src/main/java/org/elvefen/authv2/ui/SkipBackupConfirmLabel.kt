package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.thoughtcrime.securesms.R

/**
 * Confirm-button label for the "skip backup restore" confirmation. Rendered in the danger
 * colour so the rep can tell at a glance the CTA is destructive.
 */
internal class SkipBackupConfirmLabel(
  private val colors: AuthV2Colors,
) {

  /**
   * The RowScope receiver means this can only be called inside a Row scope, such as a button's
   * content.
   */
  @Composable
  fun RowScope.Content() {
    // Danger colour instead of primary marks this choice as destructive.
    Text(
      text = stringResource(R.string.auth_v2_backup_skip_confirm),
      color = colors.danger
    )
  }
}
