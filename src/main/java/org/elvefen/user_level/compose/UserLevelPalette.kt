package org.elvefen.user_level.compose

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Colors for the user level Compose surface.
 */
@Immutable
data class UserLevelPalette(
    /** Screen background. */
    val page: Color,
    /** Surface fill. */
    val card: Color,
    /** Body text primary. */
    val textPrimary: Color,
    /** Body text secondary. */
    val textSecondary: Color,
    val textHint: Color,
    val accent: Color,
    val separator: Color,
    /** Ghost chip/button fill. */
    val iconButton: Color,
    /** Content placed on the accent fill. */
    val onAccent: Color,
    val isDark: Boolean,
)
