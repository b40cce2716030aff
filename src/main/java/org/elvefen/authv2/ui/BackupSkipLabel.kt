/*
 * Draws the skip text in medium weight and the secondary text color.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import org.thoughtcrime.securesms.R

private class BackupSkipLabel(
  private val colors: AuthV2Colors
) {
  /**
   * As a RowScope extension, invoke can only be called where a RowScope receiver is available,
   * such as inside a Row.
   */
  @Composable
  operator fun RowScope.invoke() {
    Text(
      text = stringResource(R.string.auth_v2_backup_skip),
      color = colors.textSecondary,
      fontWeight = FontWeight.Medium
    )
  }
}
