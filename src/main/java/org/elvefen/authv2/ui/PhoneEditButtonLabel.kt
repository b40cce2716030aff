/*
 * Returns RowScope content that shows the edit phone string, looked up with stringResource during
 * composition and drawn in colors.primary.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.thoughtcrime.securesms.R

private fun PhoneEditButtonLabel(colors: AuthV2Colors): @Composable RowScope.() -> Unit = {
  Text(
    text = stringResource(id = R.string.auth_v2_edit_phone),
    color = colors.primary
  )
}
