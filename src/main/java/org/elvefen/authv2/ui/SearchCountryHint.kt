/*
 * Wraps a text field's inner content and adds a search hint while the query is blank.
 */
package org.elvefen.authv2.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import org.thoughtcrime.securesms.R

internal class SearchCountryHint(
    private val query: String,
    private val colors: AuthV2Colors
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // Placeholder shown behind the text field while the query is blank
        if (query.isBlank()) {
            // A query of only whitespace also counts as blank, so the hint stays until a visible
            // character is typed.
            Text(
                text = stringResource(R.string.auth_v2_country_search),
                color = colors.textSecondary,
                fontSize = 16.sp
            )
        }
        // inner is called in every case, after the hint when there is one, so the editable field
        // is always drawn.
        inner()
    }
}
