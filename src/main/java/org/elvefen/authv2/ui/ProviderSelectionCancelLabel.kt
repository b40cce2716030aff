/*
 * Draws a fixed cancel label in the primary color for a row slot such as a button's content. It
 * uses 16 sp, while the other button labels in these files use 15 sp.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.thoughtcrime.securesms.R

internal class ProviderSelectionCancelLabel(
    private val colors: AuthV2Colors
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = stringResource(R.string.auth_v2_cancel),
            color = colors.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
