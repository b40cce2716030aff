/*
 * Wraps content in a Material 3 theme whose dark colour scheme maps the brand, surface, text and
 * error roles to StoryComposeTokens.
 */
package org.elvefen.stories_v2.upload.view

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not named here keep darkColorScheme's defaults.
 */
private val StoryDarkColorScheme = darkColorScheme(
    primary = StoryComposeTokens.brand,
    onPrimary = Color.White,
    background = StoryComposeTokens.surface,
    onBackground = StoryComposeTokens.textPrimary,
    surface = StoryComposeTokens.surface,
    onSurface = StoryComposeTokens.textPrimary,
    error = StoryComposeTokens.red,
)

@Composable
internal fun StoryComposeTheme(content: @Composable () -> Unit) {
    // Only the colour scheme is replaced; typography and shapes stay at MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = StoryDarkColorScheme,
        content = content,
    )
}
