package org.elvefen.user_level.compose

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.thoughtcrime.securesms.R

/**
 * Design tokens for the User Level screen.
 *
 * Two-tier palette:
 *  - **Page + card surface** are hardcoded per theme.
 *  - **Content colors** (title, secondary, hint, accent) come from the
 *    `signal_*` color resources; separator and icon-button background are
 *    translucent variants of the secondary text color.
 *
 * The page/card choice is keyed off [isSystemInDarkTheme].
 */
private const val IconBgAlpha  = 0.10f
private const val SeparatorAlpha = 0.16f

/** Inter family — 4 weights from `res/font/inter_18pt_*`. */
val InterFont = FontFamily(
    Font(R.font.inter_18pt_regular,  weight = FontWeight.Normal),
    Font(R.font.inter_18pt_medium,   weight = FontWeight.Medium),
    Font(R.font.inter_18pt_semibold, weight = FontWeight.SemiBold),
    Font(R.font.inter_18pt_bold,     weight = FontWeight.Bold),
)

/** Page background. */
private val PageLight = Color(0xFFF2F2F7)
private val PageDark  = Color(0xFF000000)

/** Card surface — fully opaque. */
private val CardLight = Color(0xFFFFFFFF)
private val CardDark  = Color(0xFF1C1C1E)

/**
 * LvCard uses this radius, so changing it reshapes every card.
 */
val CardRadius = 16.dp

/** Icon-button circle size and glyph size. */
private val IconButtonSize  = 28.dp
/**
 * A 14dp glyph centred in the 28dp circle leaves a 7dp margin on each side.
 */
private val IconButtonGlyph = 14.dp

/**
 * Build the palette for the current composition. Call once near the top of
 * the root composable and pass the result into every card / icon / text role.
 *
 * Page and card colors follow `androidx.compose.foundation.isSystemInDarkTheme()`;
 * text and accent colors are read from the theme's color resources.
 */
@Composable
fun rememberUserLevelPalette(): UserLevelPalette {
    // This flag picks only the page and card colors; the text and accent colors below follow the
    // resource system instead.
    val darkContent = isSystemInDarkTheme()

    // `signal_colorPrimary` and the text tiers below resolve per theme
    // through the resource system.
    val accent = colorResource(R.color.signal_colorPrimary)

    val page        = if (darkContent) PageDark else PageLight
    val card        = if (darkContent) CardDark else CardLight
    val title       = colorResource(R.color.signal_text_primary)
    val textSec     = colorResource(R.color.signal_text_secondary)
    val textHint    = colorResource(R.color.signal_text_hint)
    val iconContent = Color.White

    // Color.copy replaces the alpha rather than multiplying it, so the separator is always 16%
    // opaque whatever alpha the secondary text color has.
    val separator = textSec.copy(alpha = SeparatorAlpha)
    val iconBtn   = textSec.copy(alpha = IconBgAlpha)

    // darkContent is passed on so callers can make their own theme-dependent choices.
    return UserLevelPalette(
        page              = page,
        card              = card,
        textPrimary       = title,
        textSecondary     = textSec,
        textHint          = textHint,
        accent            = accent,
        separator         = separator,
        iconButton        = iconBtn,
        onAccent          = iconContent,
        isDark            = darkContent
    )
}

/**
 * Card surface — full-width box with 16dp rounded corners on the card color.
 */
@Composable
fun LvCard(
    palette: UserLevelPalette,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Clip comes before background so the card color is painted only inside the rounded shape;
    // swapping them would draw square corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(CardRadius))
            .background(palette.card)
    ) {
        content()
    }
}

/**
 * Icon button — 28dp circle, glyph tinted with the secondary text color.
 */
@Composable
fun LvIconButton(
    @DrawableRes iconRes: Int,
    palette: UserLevelPalette,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Clip precedes background and clickable, so both the fill and the press ripple stay inside
    // the circle.
    Box(
        modifier = modifier
            .size(IconButtonSize)
            .clip(CircleShape)
            .background(palette.iconButton)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(IconButtonGlyph),
            tint = palette.textSecondary
        )
    }
}

/**
 * Uppercase eyebrow: Inter Bold 12sp, 0.6sp tracking, secondary tint. The
 * text is uppercased here so callers can pass natural text.
 */
@Composable
fun LvEyebrow(text: String, palette: UserLevelPalette, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() is locale-invariant, so the result does not change with the device
    // language.
    Text(
        text = text.uppercase(),
        modifier = modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        color = palette.textSecondary,
        fontSize = 12.sp,
        fontFamily = InterFont,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.6.sp
    )
}

/**
 * Inset row separator: a 0.5dp line indented from the start by [startPadding]
 * dp and running to the trailing edge.
 */
@Composable
fun LvRowSeparator(palette: UserLevelPalette, startPadding: Int) {
    // Padding is applied before background, so the indented start strip stays uncoloured and the
    // line runs from startPadding to the trailing edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = startPadding.dp)
            .height(0.5.dp)
            .background(palette.separator)
    )
}
