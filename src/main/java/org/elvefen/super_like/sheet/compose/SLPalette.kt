/*
 * Groups ten named colors for text, accent, surfaces, input fields, the handle and icons into one
 * value.
 */
package org.elvefen.super_like.sheet.compose

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class SLPalette(
    val textPrimary: Color,
    val textSecondary: Color,
    val textHint: Color,
    val accent: Color,
    val accentTint: Color,
    val surface: Color,
    val field: Color,
    val handle: Color,
    val iconBg: Color,
    val onAccent: Color,
)
