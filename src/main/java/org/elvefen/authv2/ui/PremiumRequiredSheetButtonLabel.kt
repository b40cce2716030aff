/*
 * Draws the text of a button on the premium-required sheet and picks its string by one flag: when
 * another provider is available it shows the choose-another string, otherwise the cancel string.
 * Color and size stay the same in both cases, so only the wording changes.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.thoughtcrime.securesms.R

internal class PremiumRequiredSheetButtonLabel(
    private val hasAlternativeProvider: Boolean,
    private val colors: AuthV2Colors
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = stringResource(
                if (hasAlternativeProvider) {
                    R.string.auth_v2_premium_choose_another
                } else {
                    R.string.auth_v2_cancel
                }
            ),
            color = colors.primary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
