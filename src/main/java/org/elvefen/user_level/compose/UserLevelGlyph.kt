package org.elvefen.user_level.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import org.elvefen.user_level.catalog.LevelColors

/**
 * Level glyph loaded through Coil from [iconUrl] and painted with a linear
 * gradient between [LevelColors.light] and [LevelColors.deep].
 *
 * `locked` flattens it to a neutral fill. The gradient masks to the glyph via
 * an offscreen `SrcIn`; while the glyph is not loaded, a faint circle in the
 * same fill shows instead.
 */
@Composable
fun UserLevelGlyph(
    iconUrl: String,
    colors: LevelColors,
    modifier: Modifier = Modifier,
    iconSize: Dp = 80.dp,
    locked: Boolean = false,
) {
    val context = LocalContext.current
    val density = LocalDensity.current

    // Keyed on both inputs, so the brush is rebuilt only when colors or locked change.
    val fill = remember(colors, locked) {
        // Locked ignores colors entirely. The gradient uses the default span, from the top-left to
        // the bottom-right corner of the drawn area.
        if (locked) SolidColor(LockedFill)
        else Brush.linearGradient(listOf(Color(colors.light), Color(colors.deep)))
    }

    // Request the image at its on-screen pixel size.
    val sizePx = with(density) { iconSize.roundToPx() }
    val painter = rememberAsyncImagePainter(
        ImageRequest.Builder(context)
            .data(iconUrl)
            .size(sizePx)
            .crossfade(true)
            .build(),
    )
    // Loading, Error and Empty states all count as not loaded, so a failed request keeps the
    // placeholder circle.
    val loaded = painter.state is AsyncImagePainter.State.Success

    // Offscreen layer so SrcIn masks only this glyph; the painter draws the
    // glyph and then SrcIn keeps the fill only where the glyph is.
    // An unloaded glyph shows a faint circle of the same bounds so the
    // slot is visible while (or if) the asset fails to load.
    Box(
        modifier
            .size(iconSize)
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                if (loaded) {
                    with(painter) { draw(size) }
                    // SrcIn keeps the fill only where the glyph already has alpha, taking that
                    // alpha. The glyph's own colors never show, but its anti-aliased edges carry
                    // over.
                    drawRect(fill, blendMode = BlendMode.SrcIn)
                } else {
                    // The default radius is half the smaller side, so the circle fills the
                    // iconSize square.
                    drawCircle(fill, alpha = 0.20f)
                }
            },
    )
}

/** Neutral fill for locked glyphs. */
private val LockedFill = Color(0xFFC7C7CC)
