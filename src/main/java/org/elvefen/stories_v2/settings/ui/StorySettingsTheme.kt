/*
 * Builds a Material 3 theme for story settings from the Android view theme's surface colors and
 * app color resources, then wraps content in it. Colors flow from the current Context into a
 * ColorScheme and a StorySettingsColors, both remembered per context, so they are rebuilt only
 * when the context changes. MaterialTheme receives the scheme, and a nested provider adds the row
 * color and the Inter font so all descendant text and rows can read them.
 */
package org.elvefen.stories_v2.settings.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat
import com.google.android.material.color.MaterialColors
import org.elvefen.stories_v2.upload.view.StoryComposeTokens
import org.thoughtcrime.securesms.R

/**
 * Maps four weights to bundled Inter resources, and Compose picks among them by requested weight.
 */
val InterFontFamily = FontFamily(
  Font(R.font.inter_18pt_regular, FontWeight.Normal),
  Font(R.font.inter_18pt_medium, FontWeight.Medium),
  Font(R.font.inter_18pt_semibold, FontWeight.SemiBold),
  Font(R.font.inter_18pt_bold, FontWeight.Bold)
)

/**
 * Default used when no StorySettingsTheme is above the caller: a white row background.
 */
val LocalStorySettingsColors = staticCompositionLocalOf { StorySettingsColors(rowBackground = Color.White) }

@Composable
fun StorySettingsTheme(content: @Composable () -> Unit) {
  val context = LocalContext.current
  val colorScheme: ColorScheme = remember(context) {
    // MaterialColors.getColor returns the given fallback when the theme lacks the attribute, so
    // each color resolves even outside a Material theme.
    val m3Surface = Color(MaterialColors.getColor(context, com.google.android.material.R.attr.colorSurface, Color.White.toArgb()))
    val m3OnSurface = Color(MaterialColors.getColor(context, com.google.android.material.R.attr.colorOnSurface, Color.Black.toArgb()))
    val m3OnSurfaceVariant = Color(MaterialColors.getColor(context, com.google.android.material.R.attr.colorOnSurfaceVariant, Color.DarkGray.toArgb()))
    val signalBg = Color(ContextCompat.getColor(context, R.color.signal_colorBackground))
    // Pick the dark base scheme when the on-surface color is brighter than the surface
    val base = if (m3OnSurface.luminance() > m3Surface.luminance()) darkColorScheme() else lightColorScheme()
    // copy keeps every other role from the light or dark default and overrides only these eight,
    // with surfaceVariant a translucent 8% tint of on-surface rather than an opaque color.
    base.copy(
      primary = StoryComposeTokens.brand,
      background = signalBg,
      onBackground = m3OnSurface,
      surface = m3Surface,
      onSurface = m3OnSurface,
      surfaceVariant = m3OnSurface.copy(alpha = 0.08f),
      onSurfaceVariant = m3OnSurfaceVariant,
      outline = m3OnSurfaceVariant.copy(alpha = 0.4f)
    )
  }

  val colors = remember(context) {
    StorySettingsColors(rowBackground = Color(ContextCompat.getColor(context, R.color.signal_colorSecondaryBackground)))
  }

  MaterialTheme(colorScheme = colorScheme) {
    // The provider sits inside MaterialTheme, so LocalTextStyle.current keeps the style
    // MaterialTheme set and only its font family changes.
    CompositionLocalProvider(
      LocalStorySettingsColors provides colors,
      LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = InterFontFamily),
      content = content
    )
  }
}
