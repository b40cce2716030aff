@file:JvmName("LinkColorsKt")

package org.elvefen.ui.compose.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Carries the extended [LinkColors] palette. Without a provider the default
 * is returned, in which every color is `Color.Unspecified`.
 */
internal val LocalLinkColors =
    staticCompositionLocalOf<LinkColors> {
        // With no provider, every slot is Color.Unspecified and isDark is false, so reads get no
        // real colors instead of an exception. Because this local is static, providing a new
        // palette recomposes the whole provided subtree, not just the readers.
        LinkColors(
            page = Color.Unspecified,
            card = Color.Unspecified,
            rowBackground = Color.Unspecified,
            sheet = Color.Unspecified,
            elevated = Color.Unspecified,
            surface1 = Color.Unspecified,
            surface2 = Color.Unspecified,
            surface3 = Color.Unspecified,
            surface4 = Color.Unspecified,
            surface5 = Color.Unspecified,
            textPrimary = Color.Unspecified,
            textSecondary = Color.Unspecified,
            textHint = Color.Unspecified,
            accentTint = Color.Unspecified,
            onAccent = Color.Unspecified,
            separator = Color.Unspecified,
            iconButtonBackground = Color.Unspecified,
            scrim = Color.Unspecified,
            warning = Color.Unspecified,
            danger = Color.Unspecified,
            surface2Dark = Color.Unspecified,
            textOnDarkChrome = Color.Unspecified,
            isDark = false,
        )
    }
