/*
 * Builds the heading block for the backup source list: a hero image, then a bold title and a
 * softer subtitle, stacked in one column.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.thoughtcrime.securesms.R

@Composable
internal fun LazyItemScope.BackupSourceHeader(
  colors: AuthV2Colors
) {
  // The column centers each child horizontally, and TextAlign.Center also centers any wrapped
  // lines inside each Text.
  Column(
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    BackupHero(null, 84)
    // The gaps are 24dp after the hero, 8dp between title and subtitle, and 16dp at the end.
    Spacer(modifier = Modifier.height(24.dp))
    Text(
      text = stringResource(R.string.auth_v2_backup_source_title),
      color = colors.textPrimary,
      fontSize = 24.sp,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center,
      lineHeight = 29.sp
    )
    Spacer(modifier = Modifier.height(8.dp))
    Text(
      text = stringResource(R.string.auth_v2_backup_source_subtitle),
      color = colors.textSecondary,
      fontSize = 14.sp,
      textAlign = TextAlign.Center,
      lineHeight = 20.sp
    )
    // This trailing spacer keeps the header apart from whatever list item comes after it.
    Spacer(modifier = Modifier.height(16.dp))
  }
}
