/*
 * Supplies a primary button's row content: the label in semi-bold titleSmall, with a small white
 * spinner and a gap in front of it while loading.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun AuthPrimaryButtonContent(
    isLoading: Boolean,
    text: String,
): @Composable RowScope.() -> Unit = {
    if (isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = Color.White,
        )
        // The label stays shown while loading, so the row only widens by the 18.dp spinner plus
        // this 10.dp gap.
        Spacer(modifier = Modifier.size(10.dp))
    }
    Text(
        text = text,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall,
    )
}
