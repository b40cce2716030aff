/*
 * Builds the app's Compose theme from the Android context's Material theme attributes and
 * `signal_*` color resources. `readPalette` reads the surface and text colors, decides dark mode
 * by comparing their luminance, then derives an M3 `ColorScheme` and a `LinkColors` set whose
 * fixed constants are picked by that mode. `LinkTheme()` remembers the result per context,
 * provides the extended colors through `LocalLinkColors`, and wraps content in `MaterialTheme`.
 * `LinkTheme.colors` reads that local back, so it holds real colors only inside `LinkTheme()`.
 */
package org.elvefen.ui.compose.theme

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.google.android.material.color.MaterialColors
import org.thoughtcrime.securesms.R

/**
 * Read `LinkTheme.colors` within a composition to get the current
 * ElveFen-specific palette extensions.
 */
object LinkTheme {
    /**
     * Outside any `LinkTheme()` provider this yields the default palette, in which every color is
     * `Unspecified` and `isDark` is false.
     */
    val colors: LinkColors
        @Composable
        @ReadOnlyComposable
        get() = LocalLinkColors.current
}

/**
 * Only `readPalette` uses these constants. Most are chosen by mode, but `Surface2Dark` and
 * `TextOnDarkChrome` also fill `surface2Dark` and `textOnDarkChrome` in both modes.
 */
private val PageLight = Color(0xFFF2F2F7)
private val PageDark = Color(0xFF000000)
private val CardLight = Color(0xFFFFFFFF)
private val CardDark = Color(0xFF1C1C1E)
private val SheetDark = Color(0xFF1C1C1E)
private val ElevatedDark = Color(0xFF242424)
private val Surface1Light = Color(0xFFF2F5F9)
private val Surface2Light = Color(0xFFEDF0F6)
private val Surface3Light = Color(0xFFE8ECF4)
private val Surface4Light = Color(0xFFE6EAF3)
private val Surface5Light = Color(0xFFE3E7F1)
private val Surface1Dark = Color(0xFF23242A)
private val TextOnDarkChrome = Color(0xFF8B9099)
private val Surface2Dark = Color(0xFF272A31)
private val Surface3Dark = Color(0xFF2C2F37)
private val Surface4Dark = Color(0xFF2E3039)
private val Surface5Dark = Color(0xFF31343E)
private val Scrim = Color(0x8C000000)
private val Warning = Color(0xFFFFB02E)
private val Danger = Color(0xFFFF5247)

/**
 * The Link Material 3 theme.
 *
 * The palette is read from the current context's Material theme
 * attributes and `signal_*` color resources, so XML screens and
 * the Compose path share the same colors.
 */
@Composable
fun LinkTheme(
  content: @Composable () -> Unit
) {
  val context = LocalContext.current

  // Keyed on the context, so the attribute and resource lookups run again only when `LocalContext`
  // supplies a different context.
  val palette = remember(context) {
    readPalette(context)
  }

  // `LocalLinkColors` is a static composition local, so providing a different palette recomposes
  // the whole content, not only its readers.
  CompositionLocalProvider(
    LocalLinkColors provides palette.extended
  ) {
    MaterialTheme(
      colorScheme = palette.scheme,
      typography = LinkTypography,
      content = content
    )
  }
}


private fun readPalette(
  context: Context
): LinkPalette {

  // `MaterialColors.getColor` returns the fallback when the attribute does not resolve in this
  // context's theme.
  fun readAttr(
    attr: Int,
    fallback: Int
  ): Color {
    return Color(
      MaterialColors.getColor(context, attr, fallback)
    )
  }

  fun readRes(id: Int): Color {
    return Color(ContextCompat.getColor(context, id))
  }

  // With both fallbacks in play, text is black (luminance 0) on white (luminance 1), so the check
  // below picks light mode.
  val surface = readAttr(
    com.google.android.material.R.attr.colorSurface,
    android.graphics.Color.WHITE
  )

  val onSurface = readAttr(
    com.google.android.material.R.attr.colorOnSurface,
    android.graphics.Color.BLACK
  )

  val onSurfaceVariant = readAttr(
    com.google.android.material.R.attr.colorOnSurfaceVariant,
    android.graphics.Color.DKGRAY
  )

  // Dark mode is inferred from text being brighter than the surface.
  val darkMode = onSurface.luminance() >
    // For example, white text (luminance 1.0) on a near-black surface gives true. Equal luminance
    // gives false and falls back to light mode.
    surface.luminance()

  val primary = readRes(R.color.signal_colorPrimary)

  val textSecondary = readRes(
    R.color.signal_text_secondary
  )

  val textHint = readRes(
    R.color.signal_text_hint
  )

  val background = readRes(
    R.color.signal_colorBackground
  )

  val cardFill = readRes(
    R.color.signal_colorSecondaryBackground
  )

  // The default scheme supplies every slot not overwritten in the `copy` below, such as secondary
  // and error.
  val base = if (darkMode) {
    darkColorScheme()
  } else {
    lightColorScheme()
  }

  // `surfaceVariant` and `outline` are translucent versions of text colors, so they blend with
  // whatever lies beneath them. `onPrimary` is black in dark mode and white in light mode.
  val scheme = base.copy(
    primary = primary,
    onPrimary = if (darkMode) Color.Black else Color.White,
    background = background,
    onBackground = onSurface,
    surface = surface,
    onSurface = onSurface,
    surfaceVariant = onSurface.copy(alpha = 0.08f),
    onSurfaceVariant = onSurfaceVariant,
    outline = onSurfaceVariant.copy(alpha = 0.4f)
  )

  // iconButtonBackground, surface2Dark and textOnDarkChrome are the same in both modes.
  val extended = LinkColors(
    page = if (darkMode) PageDark else PageLight,
    card = if (darkMode) CardDark else CardLight,
    rowBackground = cardFill,
    sheet = if (darkMode) SheetDark else CardLight,
    elevated = if (darkMode) ElevatedDark else PageLight,
    surface1 = if (darkMode) Surface1Dark else Surface1Light,
    surface2 = if (darkMode) Surface2Dark else Surface2Light,
    surface3 = if (darkMode) Surface3Dark else Surface3Light,
    surface4 = if (darkMode) Surface4Dark else Surface4Light,
    surface5 = if (darkMode) Surface5Dark else Surface5Light,
    textPrimary = onSurface,
    textSecondary = textSecondary,
    textHint = textHint,
    accentTint = primary.copy(alpha = 0.10f),
    iconButtonBackground = Color.White,
    separator = onSurface.copy(alpha = 0.16f),
    onAccent = scheme.onPrimary,
    scrim = Scrim,
    warning = Warning,
    danger = Danger,
    surface2Dark = Surface2Dark,
    textOnDarkChrome = TextOnDarkChrome,
    isDark = darkMode
  )

  // In light mode `sheet` reuses `CardLight` and `elevated` reuses `PageLight`. `onAccent` copies
  // `scheme.onPrimary`, so both halves of the palette come from the same `darkMode` decision.
  return LinkPalette(scheme, extended)
}
