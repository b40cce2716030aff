/*
 * Builds a dialog's confirm-button label as a RowScope lambda, drawing the given text in the
 * danger color when destructive is true and primary otherwise.
 */
package org.elvefen.authsettings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun ConfirmDialogButtonText(
  confirm: String,
  destructive: Boolean,
  colors: AuthSettingsColors
): @Composable RowScope.() -> Unit = {
  Text(
      text = confirm,
      color = if (destructive) colors.danger else colors.primary
  )
}
