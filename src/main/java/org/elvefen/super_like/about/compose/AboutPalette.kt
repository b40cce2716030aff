package org.elvefen.super_like.about.compose

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Color tokens for the About screen. Page and card backgrounds follow the
 * system dark theme; text and accent colors come from the signal_* color
 * resources.
 */
@Immutable
data class AboutPalette(
  val pageBackground: Color,
  val cardBackground: Color,
  val textPrimary: Color,
  val textSecondary: Color,
  val textHint: Color,
  val accent: Color,
  val accentTint: Color,
  val separator: Color,
  val iconButtonBackground: Color,
  val onAccent: Color
)
