/*
 * Shows one backup error as a centered, full-width line of small text in the danger color, padded
 * so it fits as a compact list row.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.authv2.domain.AuthBackupError

@Composable
internal fun LazyItemScope.BackupErrorItem(
  error: AuthBackupError,
  colors: AuthV2Colors
) {
  // The wording comes from the error's own message() call, so this item only styles the text and
  // never chooses it.
  Text(
    text = error.message(),
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 8.dp, vertical = 4.dp),
    color = colors.danger,
    fontSize = 12.sp,
    textAlign = TextAlign.Center,
    lineHeight = 17.sp
  )
}
