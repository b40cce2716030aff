/*
 * Supplies the label for a retry button as a RowScope lambda: the shared network-failure retry
 * string, drawn in the given palette's primary color.
 */
package org.elvefen.authsettings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.thoughtcrime.securesms.R

internal fun AuthMethodsUnavailableRetryText(
  colors: AuthSettingsColors
): @Composable RowScope.() -> Unit = {
  Text(
      text = stringResource(R.string.NetworkFailure__retry),
      color = colors.primary
  )
}
