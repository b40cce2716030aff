package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.elvefen.authv2.domain.AuthV2State
import org.thoughtcrime.securesms.R

/**
 * Primary button label for the backup folder picker. Replaces the plain label with a
 * progress indicator while the backup directory is being configured.
 */
internal class FutureBackupDirectoryChooseFolderLabel(
  private val state: AuthV2State,
  private val colors: AuthV2Colors,
) {

  @Composable
  fun RowScope.Content() {
    // While the backup directory is being configured, the text is swapped for a spinner. The text
    // only returns once isBackupDirectoryConfiguring is false, so the label reflects state
    // on each recomposition.
    if (state.isBackupDirectoryConfiguring) {
      // 18dp with a 2dp stroke keeps the spinner small enough to sit in the label slot, in the
      // same primary colour as the text.
      CircularProgressIndicator(
        modifier = Modifier.size(18.dp),
        color = colors.primary,
        strokeWidth = 2.dp
      )
    } else {
      Text(stringResource(R.string.RestoreBackupFragment__choose_folder), color = colors.primary)
    }
  }
}
