/*
 * Small Compose building blocks for an about screen: a circular icon button, a rounded card, an
 * uppercase section label and a hairline row separator. Each reads its colors from
 * rememberAboutPalette() during composition, so all four follow whatever palette that returns. The
 * card and label share the inset constants, which are internal and visible across the module.
 */
package org.elvefen.super_like.about.compose

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The card's outer side margin. The label inset is 8 dp larger (24 − 16), so section labels sit 8
 * dp inside the card's edge.
 */
internal val CARD_HORIZONTAL_INSET = 16.dp

internal val CARD_RADIUS = 18.dp

internal val EYEBROW_HORIZONTAL_INSET = 24.dp

private val ICON_BUTTON_SIZE = 28.dp

private val ICON_BUTTON_GLYPH = 14.dp

/**
 * Круглая кнопка с иконкой. Glyph 14 dp, контейнер 28 dp.
 */
@Composable
fun AboutIconButton(
    @DrawableRes iconRes: Int,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = rememberAboutPalette()
    // Modifier order matters here: size first fixes the 28 dp box, then clip makes the background
    // and the click ripple circular rather than square.
    Box(
        modifier =
            modifier
                .size(ICON_BUTTON_SIZE)
                .clip(CircleShape)
                .background(colors.iconButtonBackground)
                .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(ICON_BUTTON_GLYPH),
            tint = colors.textSecondary,
        )
    }
}

/**
 * Скруглённая карточка композиции «о приложении». Inset 16 dp, радиус 18 dp,
 * контент — произвольный composable.
 */
@Composable
fun AboutCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable () -> Unit,
) {
    val colors = rememberAboutPalette()
    // The first padding sits outside the clip and background, so with defaults the card is the
    // full width minus 32 dp. contentPadding comes after the background, so it spaces the content
    // inside the colored area.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = CARD_HORIZONTAL_INSET)
                .clip(RoundedCornerShape(CARD_RADIUS))
                .background(colors.cardBackground)
                .padding(contentPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/**
 * Eyebrow-лейбл над секцией: текст в верхнем регистре, вторичный цвет,
 * `letterSpacing` 0.6 sp.
 */
@Composable
fun AboutEyebrow(
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = rememberAboutPalette()
    Text(
        text = text.uppercase(),
        modifier = modifier.padding(horizontal = EYEBROW_HORIZONTAL_INSET, vertical = 8.dp),
        color = colors.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = interFont,
        letterSpacing = 0.6.sp,
    )
}

/**
 * Тонкий разделитель между рядами внутри одной карточки.
 * Начинается после отступа [start] (в dp) от левого края.
 */
@Composable
fun AboutRowSeparator(
    start: Int = 16,
) {
    val colors = rememberAboutPalette()
    // The background comes after the start padding, so the 0.5 dp line begins start dp in from the
    // left and runs to the right edge.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = start.dp)
                .height(0.5.dp)
                .background(colors.separator),
    )
}
