/*
 * Defines the Inter font family at four weights and builds an SLPalette from Signal color
 * resources. Three of its colors are translucent copies of the primary, hint and secondary colors,
 * using the fixed alphas declared at the bottom.
 */
package org.elvefen.super_like.sheet.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import org.thoughtcrime.securesms.R

val interFont = FontFamily(
    Font(R.font.inter_18pt_regular, FontWeight.Normal),
    Font(R.font.inter_18pt_medium, FontWeight.Medium),
    Font(R.font.inter_18pt_semibold, FontWeight.SemiBold),
    Font(R.font.inter_18pt_bold, FontWeight.Bold),
)

/**
 * This must run inside composition because colorResource reads the current resources. The ten
 * colors are passed by position, so their order must match SLPalette's constructor.
 */
@Composable
fun rememberSLPalette(): SLPalette {
    val primary = colorResource(R.color.signal_colorPrimary)
    val secondary =
        colorResource(R.color.signal_text_secondary)
    val hint =
        colorResource(R.color.signal_text_hint)

    return SLPalette(
        colorResource(R.color.signal_text_primary),

        secondary,

        hint,

        primary,

        primary.copy(alpha = ACCENT_TINT_ALPHA),

        colorResource(R.color.signal_background_primary),

        colorResource(R.color.signal_colorSurface1),

        hint
            .copy(alpha = HANDLE_ALPHA),

        secondary.copy(
            alpha = ICON_BG_ALPHA
        ),

        Color.White
    )
}

/**
 * Each alpha replaces the source color's opacity: an opaque primary at 0.10 becomes 10% opaque.
 */
private const val ACCENT_TINT_ALPHA = 0.10f
private const val HANDLE_ALPHA      = 0.5f
private const val ICON_BG_ALPHA     = 0.1f
