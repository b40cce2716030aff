/*
 * Small composables for the super like sheet: a drag handle, a circular icon button, an accent
 * pill and an avatar wrapper. Each colored piece reads its colors from rememberSLPalette() while
 * composing, so it follows whatever palette that returns. The fixed sizes come from the private dp
 * constants below.
 */
package org.elvefen.super_like.sheet.compose

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.elvefen.ui.compose.UserAvatar
import org.thoughtcrime.securesms.R

private val HANDLE_AREA_HEIGHT = 20.dp
private val HANDLE_WIDTH = 36.dp
private val HANDLE_HEIGHT = 5.dp
private val ICON_BUTTON_SIZE = 28.dp
private val ICON_BUTTON_GLYPH = 14.dp
/**
 * Far larger than any pill height, so Compose shrinks the corners to fit and the ends come out
 * fully round; a pill 24 dp tall gets 12 dp ends.
 */
private val PILL_RADIUS = 999.dp

/** "Drag handle" indicator at the top of the sheet. */
@Composable
internal fun SLHandle(modifier: Modifier = Modifier) {
    val palette = rememberSLPalette()
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(HANDLE_AREA_HEIGHT),
        contentAlignment = Alignment.Center,
    ) {
        // The 36 by 5 dp bar is clipped to a circle shape, which rounds its short ends, and it
        // sits centered in the full-width area 20 dp tall.
        Box(
            modifier = Modifier
                .width(HANDLE_WIDTH)
                .height(HANDLE_HEIGHT)
                .clip(CircleShape)
                .background(palette.handle)
        )
    }
}

/** Circular icon button: 28 dp, icon glyph 14 dp by default, textSecondary tint,
 *  iconBg background. */
@Composable
internal fun SLIconButton(
    @DrawableRes iconRes: Int,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconSize: Dp = ICON_BUTTON_GLYPH,
) {
    val palette = rememberSLPalette()
    // Clip comes before background and clickable, so both the fill and the press ripple stay
    // inside the 28 dp circle, and the whole circle takes taps, not just the smaller glyph.
    Box(
        modifier = modifier
            .size(ICON_BUTTON_SIZE)
            .clip(CircleShape)
            .background(palette.iconBg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = palette.textSecondary,
        )
    }
}

/** Accent "superlike" pill: small image (falling back to the super like icon on error)
 *  + accent text on an accent-tinted background. */
@Composable
internal fun SLAccentPill(
    imageUrl: String?,
    text: String,
    modifier: Modifier = Modifier,
) {
    val palette = rememberSLPalette()
    // Padding is applied after the background, so the tinted pill wraps the 10 dp horizontal and 5
    // dp vertical inset around the image and text.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(PILL_RADIUS))
            .background(palette.accentTint)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Loaded here because painterResource must be called while composing; Coil shows it when
        // the image fails to load, and a null URL also counts as a failure.
        val errorPainter = painterResource(R.drawable.ic_super_like_yellow_30)
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            error = errorPainter,
        )
        Text(
            text = text,
            color = palette.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = interFont,
        )
    }
}

/**
 * Standalone compose avatar of the given size in dp.
 */
@Composable
internal fun SLAvatarFromProfile(id: Int, name: String, photoUrl: String?, size: Int, modifier: Modifier = Modifier) {
    // The Int size becomes dp here, and the id is passed on as the avatar's seed.
    UserAvatar(
        imageUrl = photoUrl,
        name = name,
        size = size.dp,
        modifier = modifier,
        seed = id
    )
}
