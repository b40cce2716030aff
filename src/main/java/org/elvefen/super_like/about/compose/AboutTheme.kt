/*
 * Supplies the About screen's theme values: a bundled font family and the AboutPalette used by the
 * screen and the shimmer brush. rememberAboutPalette picks backgrounds itself from
 * isSystemInDarkTheme, takes text and accent colors from color resources, derives the faint colors
 * as alpha copies of those, and builds a new palette on each call.
 */
package org.elvefen.super_like.about.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import org.thoughtcrime.securesms.R

/** Bundled Inter 18pt font family in four weights. */
val interFont = FontFamily(
  Font(R.font.inter_18pt_regular, FontWeight.Normal),
  Font(R.font.inter_18pt_medium, FontWeight.Medium),
  Font(R.font.inter_18pt_semibold, FontWeight.SemiBold),
  Font(R.font.inter_18pt_bold, FontWeight.Bold)
)

/**
 * These fixed backgrounds are chosen only by the dark-theme flag, not by resources.
 */
private val PageBackgroundLight = Color(0xFFF2F2F7)
private val PageBackgroundDark = Color(0xFF000000)
private val CardBackgroundLight = Color(0xFFFFFFFF)
private val CardBackgroundDark = Color(0xFF1C1C1E)

/**
 * For example, accentTint is the brand blue at 12% opacity; the separator (16%) is stronger than
 * the icon background (10%), which gives the shimmer band a fainter middle.
 */
private const val ACCENT_TINT_ALPHA = 0.12f
private const val ICON_BG_ALPHA = 0.10f
private const val SEPARATOR_ALPHA = 0.16f

@Composable
fun rememberAboutPalette(): AboutPalette {
  val brandBlue = colorResource(R.color.signal_colorPrimary)
  val textSecondary = colorResource(R.color.signal_text_secondary)
  val isDarkTheme = isSystemInDarkTheme()
  return AboutPalette(
    pageBackground = if (isDarkTheme) PageBackgroundDark else PageBackgroundLight,
    cardBackground = if (isDarkTheme) CardBackgroundDark else CardBackgroundLight,
    textPrimary = colorResource(R.color.signal_text_primary),
    textSecondary = textSecondary,
    textHint = colorResource(R.color.signal_text_hint),
    accent = brandBlue,
    accentTint = brandBlue.copy(alpha = ACCENT_TINT_ALPHA),
    separator = textSecondary.copy(alpha = SEPARATOR_ALPHA),
    iconButtonBackground = textSecondary.copy(alpha = ICON_BG_ALPHA),
    onAccent = Color(0xFFFFFFFF)
  )
}
