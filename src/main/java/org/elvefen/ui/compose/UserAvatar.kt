/*
 * Draws a sized, clipped avatar box with a centered single-line text label, and an optional remote
 * image laid over that label. A convenience overload derives the label from the name through
 * avatarInitials and the background from a seed through avatarBackgroundColor, then calls the full
 * version. Both derived values are remembered, so they are only recomputed when their key changes.
 * Coil loads the image asynchronously, so the text and background show until the image draws over
 * them.
 */
package org.elvefen.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import java.util.Locale

/**
 * Font size in sp is this fraction of the avatar's dp size, so a 40 dp avatar gets 15.2 sp text.
 */
private const val INITIALS_RATIO = 0.38f

/**
 * Pixel size requested when decoding a blurred image; ContentScale.Crop then scales the tiny
 * bitmap up to fill the box.
 */
private const val BLUR_DECODE_PX = 5

@Composable
fun UserAvatar(
    imageUrl: String?,
    name: String?,
    size: Dp,
    background: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    fontFamily: FontFamily? = null,
    shape: Shape = CircleShape,
    blurred: Boolean = false,
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        // A blurred avatar shows no text, and a null or blank name also shows none.
        if (!blurred && !name.isNullOrBlank()) {
            Text(
                text = name,
                color = textColor,
                fontSize = (INITIALS_RATIO * size.value).sp,
                fontWeight = FontWeight.Medium,
                fontFamily = fontFamily,
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
        }
        // The image comes after the text, so it draws on top and covers the label once it has
        // loaded.
        if (!imageUrl.isNullOrBlank()) {
            val context = LocalContext.current
            // A blurred avatar is decoded at a tiny size instead of the full pixel size
            val decodeSize = if (blurred) BLUR_DECODE_PX
                else with(LocalDensity.current) { (size.roundToPx()) }
            // For a normal avatar the decode size follows the screen density, so a 48 dp avatar at
            // density 2.0 is decoded at 96 px.
            Image(
                painter = rememberAsyncImagePainter(
                    ImageRequest.Builder(context)
                        .data(imageUrl)
                        .size(decodeSize)
                        .crossfade(true)
                        .build(),
                ),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}

@Composable
fun UserAvatar(
    imageUrl: String?,
    name: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    seed: Any? = name,
    fontFamily: FontFamily? = null,
    shape: Shape = CircleShape,
    blurred: Boolean = false,
) {
    val initials = remember(name) { avatarInitials(name) }
    // The seed defaults to the name, so the same name always gets the same color unless a
    // different seed is passed.
    val background = remember(seed) { Color(avatarBackgroundColor(seed)) }
    UserAvatar(
        imageUrl = imageUrl,
        name = initials,
        size = size,
        background = background,
        textColor = Color.White,
        modifier = modifier,
        fontFamily = fontFamily,
        shape = shape,
        blurred = blurred,
    )
}

/**
 * Takes the first letter of at most two words split on plain spaces, uppercased with Locale.ROOT,
 * so "  ada  lovelace byron" gives "AL". Null, empty or all-space names give null, and tabs stay
 * inside a word.
 */
fun avatarInitials(name: String?): String? {
    val words = name.orEmpty().trim().split(' ').filter { it.isNotBlank() }
    if (words.isEmpty()) return null
    return words.take(2).joinToString("") { it.first().toString().uppercase(Locale.ROOT) }
}

private val AVATAR_BACKGROUNDS = listOf(
    Color(0xFF5E97F6),
    Color(0xFF4DB6AC),
    Color(0xFF66BB6A),
    Color(0xFFFFB300),
    Color(0xFFFF8A65),
    Color(0xFFEC6FA0),
    Color(0xFF9575CD),
    Color(0xFF7986CB),
)

/**
 * A null seed hashes to 0 and gets the first color. mod keeps negative hashes in range, so a hash
 * of -3 picks index 5. The packed ULong is turned back into a Color by the caller.
 */
fun avatarBackgroundColor(seed: Any?): ULong {
    val hash = seed?.hashCode() ?: 0
    return AVATAR_BACKGROUNDS[hash.mod(AVATAR_BACKGROUNDS.size)].value
}
