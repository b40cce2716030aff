package org.elvefen.ui.compose.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Read `LinkTheme.colors` within a composition to get the current
 * ElveFen-specific palette extensions.
 */
object LinkTheme {
    /**
     * The getter only reads a composition local, so it is marked read-only.
     */
    val colors: LinkColors
        @Composable
        @ReadOnlyComposable
        get() = LocalLinkColors.current
}
