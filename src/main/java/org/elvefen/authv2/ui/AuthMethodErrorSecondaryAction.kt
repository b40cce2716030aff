package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Label content of the secondary text button on the auth method error sheet.
 */
internal class AuthMethodErrorSecondaryAction(
  private val secondaryActionText: String,
  private val colors: AuthV2Colors
) {

  /**
   * This takes the RowScope of the enclosing button content so it can be invoked from that lambda.
   * The label uses the primary color.
   */
  @Composable
  operator fun invoke(rowScope: RowScope) {
    Text(
      secondaryActionText,
      color = colors.primary,
      fontSize = 16.sp,
      fontWeight = FontWeight.Medium
    )
  }
}
