/*
 * Draws a centered account-setup status mark: a bold exclamation mark in the danger color when
 * setup has failed, otherwise a spinning progress indicator in the primary color.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AccountSetupProgress(
  private val failed: Boolean,
  private val colors: AuthV2Colors
) {
  @Composable
  operator fun invoke() {
    Box(contentAlignment = Alignment.Center) {
      // Because failed is fixed at construction, showing the error mark instead of the spinner
      // needs a new instance with failed set to true.
      if (failed) {
        Text(
          text = "!",
          color = colors.danger,
          fontSize = 44.sp,
          fontWeight = FontWeight.Bold,
          lineHeight = 48.sp
        )
      } else {
        CircularProgressIndicator(
          modifier = Modifier.size(52.dp),
          color = colors.primary,
          strokeWidth = 5.dp,
          strokeCap = StrokeCap.Round
        )
      }
    }
  }
}
