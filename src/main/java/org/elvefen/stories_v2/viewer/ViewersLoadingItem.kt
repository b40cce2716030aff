/*
 * Provides a lazy-list item lambda that draws a progress spinner centered across the full row
 * width, tinted with StoryComposeTokens.textTertiary.
 */
package org.elvefen.stories_v2.viewer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.elvefen.stories_v2.upload.view.StoryComposeTokens

// Loading indicator shown as an item of the viewers list.
internal val viewersLoadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
    // The 14 dp padding on every side around the 22 dp spinner makes the row 50 dp tall (14 + 22 +
    // 14).
    Box(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 2 dp stroke draws a thin ring inside the 22 dp bounds.
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = StoryComposeTokens.textTertiary,
            strokeWidth = 2.dp,
        )
    }
}
