/*
 * Renders one padded, medium-weight caption in the primary color, with its wording picked from the
 * backup's source.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.elvefen.authv2.domain.AuthBackupDescriptor

internal class BackupCompleteLabel(
  private val backup: AuthBackupDescriptor,
  private val colors: AuthV2Colors
) {
  @Composable
  operator fun invoke() {
    // Only backup.source is passed to completeLabel, so no other descriptor field can change this
    // text.
    Text(
      text = completeLabel(backup.source),
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
      color = colors.primary,
      fontSize = 13.sp,
      fontWeight = FontWeight.Medium
    )
  }
}
