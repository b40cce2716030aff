/*
 * Draws a left arrow icon tinted with the primary text color. Its content description comes from a
 * string resource, so accessibility services have a label to announce.
 */
package org.elvefen.authv2.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import org.thoughtcrime.securesms.R

internal class SearchCountryBackIcon(private val colors: AuthV2Colors) {
    @Composable
    operator fun invoke() {
        Icon(
            painter = painterResource(R.drawable.ic_arrow_left_24),
            contentDescription = stringResource(R.string.auth_v2_back),
            tint = colors.textPrimary
        )
    }
}
