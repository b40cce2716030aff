/*
 * Draws the backup picker's "not now" label in the palette's secondary text colour; with no state
 * input, the label never changes.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.thoughtcrime.securesms.R

/**
 * Secondary (skip) button label for the backup folder picker.
 */
internal class FutureBackupDirectoryNotNowLabel(
  private val colors: AuthV2Colors,
) {

  @Composable
  fun RowScope.Content() {
    // Unlike the choose-folder label, this text is never swapped for a spinner while the backup
    // directory is configuring.
    Text(
      text = stringResource(R.string.RestoreBackupFragment__not_now),
      color = colors.textSecondary,
    )
  }
}
