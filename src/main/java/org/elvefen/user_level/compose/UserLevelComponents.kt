/*
 * Compose building blocks for a user-level screen that take their light and dark colors from a
 * UserLevelPalette passed by the caller, not from a theme. The progress fill uses a gradient built
 * from LevelColors, and the premium pieces use fixed gold constants. Every label drawn here goes
 * through LvText, so the font and overflow behaviour stay the same everywhere. The components hold
 * no state: taps go straight to the callbacks the caller passes in, and groupThousands formats
 * numbers for display.
 */
package org.elvefen.user_level.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.elvefen.user_level.catalog.LevelColors
import org.elvefen.user_level.catalog.UserLevelIconKey
import org.thoughtcrime.securesms.R

/** Progress-bar height. */
private val BarHeight = 8.dp

/**
 * With the CircleShape clip, this fixed height gives the pill fully round ends.
 */
private val PillHeight = 30.dp

/**
 * Base gold: the premium card border uses it at 0.55 or 0.30 alpha, and the active badge
 * background uses it at 0.18 alpha.
 */
private val PremiumGold = Color(0xFFE3B811)
/**
 * Light-to-base gold gradient shared by the bolt tile and the connect button.
 */
private val PremiumBadgeFill = listOf(Color(0xFFF0D657), Color(0xFFE3B811))

/**
 * The active state uses stronger alphas (0.30 and 0.22 against 0.18 and 0.14), so a subscribed
 * card looks more saturated than the upsell.
 */
private fun premiumFill(active: Boolean): List<Color> = listOf(
    Color(0xFFFFC85A).copy(alpha = if (active) 0.30f else 0.18f),
    Color(0xFFF0A028).copy(alpha = if (active) 0.22f else 0.14f),
)

/**
 * Uses a lighter gold on dark backgrounds and a darker gold on light ones to keep contrast. Only
 * the active badge label reads it.
 */
private val UserLevelPalette.premiumText: Color get() = if (isDark) Color(0xFFF0CE5A) else Color(0xFFB07D0C)

/**
 * A 10% alpha track keeps the unfilled part faint on either background. It is public so callers
 * can match other tracks to the bar.
 */
fun trackColor(palette: UserLevelPalette): Color =
    if (palette.isDark) Color.White.copy(alpha = 0.10f) else Color(0xFF3C3C43).copy(alpha = 0.10f)

// ── LvProgressBar ────────────────────────────────────────────────────────

@Composable
fun LvProgressBar(
    fraction: Float,
    colors: LevelColors,
    palette: UserLevelPalette,
    modifier: Modifier = Modifier,
) {
    // The outer box is the track. The clip comes before the background so the track is painted
    // with round ends.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(BarHeight)
            .clip(CircleShape)
            .background(trackColor(palette)),
    ) {
        // The fraction is clamped first, so 1.4 fills fully and -0.2 gives a zero-width fill
        // instead of overflowing the track. The gradient spans the fill's own width, so a short
        // bar still shows light-to-deep in full.
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .fillMaxHeight()
                .clip(CircleShape)
                .background(Brush.horizontalGradient(listOf(Color(colors.light), Color(colors.deep)))),
        )
    }
}

// ── LvPillButton ─────────────────────────────────────────────────────────

@Composable
fun LvPillButton(
    label: String,
    palette: UserLevelPalette,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping before clickable keeps the ripple inside the pill. Padding after clickable makes
    // the whole pill, padding included, the tap target.
    Box(
        modifier = modifier
            .height(PillHeight)
            .clip(CircleShape)
            .background(palette.accent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        LvText(
            text = label,
            color = palette.onAccent,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ── LvPremiumCard ────────────────────────────────────────────────────────

@Composable
fun LvPremiumCard(
    active: Boolean,
    palette: UserLevelPalette,
    onConnect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape is shared by the clip and the border so the stroke follows the rounded corners.
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.linearGradient(premiumFill(active)))
            .border(1.dp, PremiumGold.copy(alpha = if (active) 0.55f else 0.30f), shape)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Brush.linearGradient(PremiumBadgeFill)),
            contentAlignment = Alignment.Center,
        ) {
            PerkGlyph(UserLevelIconKey.BOLT, Color.White, 16.dp)
        }
        // weight(1f) gives the text column all the leftover width, which pushes the trailing badge
        // or button to the end.
        Column(modifier = Modifier.weight(1f)) {
            LvText(
                text = stringResource(if (active) R.string.UserLevel_premium_active_title else R.string.UserLevel_premium_title),
                color = palette.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            LvText(
                text = stringResource(if (active) R.string.UserLevel_premium_active_sub else R.string.UserLevel_premium_sub),
                color = palette.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
            )
        }
        // When active, the card shows a badge you cannot tap, so onConnect can only fire from the
        // connect button shown when inactive.
        if (active) {
            Box(
                Modifier
                    .clip(CircleShape)
                    .background(PremiumGold.copy(alpha = 0.18f))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                LvText(
                    text = stringResource(R.string.UserLevel_premium_active_badge),
                    color = palette.premiumText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            Box(
                Modifier
                    .clip(CircleShape)
                    .background(Brush.linearGradient(PremiumBadgeFill))
                    .clickable(onClick = onConnect)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            ) {
                LvText(
                    text = stringResource(R.string.UserLevel_connect),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// ── LvStatCard (eyebrow + value + optional hint) ─────────────────────────

@Composable
fun LvStatCard(
    eyebrow: String,
    value: String,
    palette: UserLevelPalette,
    modifier: Modifier = Modifier,
    hint: String? = null,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(palette.card)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // uppercase() uses the root locale, so the eyebrow's casing does not depend on the device
        // language.
        LvText(
            text = eyebrow.uppercase(),
            color = palette.textSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.2.sp,
        )
        Spacer(Modifier.height(2.dp))
        LvText(
            text = value,
            color = palette.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        // A null hint drops both the spacer and the line, so the card gets shorter instead of
        // keeping an empty row.
        if (hint != null) {
            Spacer(Modifier.height(2.dp))
            LvText(
                text = hint,
                color = palette.textHint,
                fontSize = 10.sp,
                fontWeight = FontWeight.Normal,
            )
        }
    }
}

// ── LvText ───────────────────────────────────────────────────────────────

/** Text in the Inter font, ellipsized on overflow. */
@Composable
fun LvText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight,
    modifier: Modifier = Modifier,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    align: TextAlign? = null,
) {
    // Overflow is always Ellipsis. With the default unlimited maxLines, the ellipsis shows only
    // when the caller limits lines or height. A null align leaves Text's default alignment.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = InterFont,
        textAlign = align,
        letterSpacing = letterSpacing,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Groups digits in threes with no-break spaces, e.g. 2340 -> "2 340". */
fun groupThousands(value: Int): String {
    // Before index i, a separator goes in whenever the number of digits left, s.length - i, is a
    // multiple of 3. For 1234567 (length 7), i=1 leaves 6 and i=4 leaves 3, which gives "1 234
    // 567".
    val s = value.toString()
    // Capacity s.length + s.length / 3 reserves room for the separators, for example 7 + 2 = 9 for
    // "1 234 567".
    return buildString(s.length + s.length / 3) {
        s.forEachIndexed { i, c ->
            if (i > 0 && (s.length - i) % 3 == 0) append('\u00A0')
            append(c)
        }
    }
}
