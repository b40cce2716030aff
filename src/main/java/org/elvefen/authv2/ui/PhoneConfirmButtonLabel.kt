/*
 * Returns RowScope content that shows the confirm action string, resolved with stringResource when
 * composed, in the primary color of the passed AuthV2Colors.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.thoughtcrime.securesms.R

private fun PhoneConfirmButtonLabel(colors: AuthV2Colors): @Composable RowScope.() -> Unit = {
  Text(
    text = stringResource(id = R.string.auth_v2_confirm_action),
    color = colors.primary
  )
}
