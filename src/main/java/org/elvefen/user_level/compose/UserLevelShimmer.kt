/*
 * Draws a static skeleton placeholder (a circle, two bars of different widths, a thin full-width
 * pill and four rounded rows) and fills every piece with one animated gradient brush.
 * rememberShimmerBrush builds that brush from two palette colours and an infinite transition,
 * UserLevelShimmer lays out the shapes, and ShimmerBox clips each one to its shape before painting
 * it with the shared brush.
 */
package org.elvefen.user_level.compose

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

@Composable
fun UserLevelShimmer(
    palette: UserLevelPalette,
    modifier: Modifier = Modifier,
) {
    // Every box gets the same brush instance, so the bright band crosses all of them at the same
    // moment instead of each box shimmering on its own.
    val brush = rememberShimmerBrush(palette)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(28.dp))
        ShimmerBox(
            modifier = Modifier.size(88.dp),
            brush = brush,
            shape = CircleShape,
        )
        Spacer(modifier = Modifier.height(16.dp))
        ShimmerBox(modifier = Modifier.width(160.dp).height(22.dp), brush = brush)
        Spacer(modifier = Modifier.height(10.dp))
        ShimmerBox(modifier = Modifier.width(220.dp).height(13.dp), brush = brush)
        Spacer(modifier = Modifier.height(18.dp))
        ShimmerBox(modifier = Modifier.fillMaxWidth().height(8.dp), brush = brush, shape = CircleShape)
        Spacer(modifier = Modifier.height(28.dp))
        // Each row is followed by a 12dp spacer, so 12dp of space is also left after the fourth
        // row.
        repeat(4) {
            ShimmerBox(
                modifier = Modifier.fillMaxWidth().height(56.dp),
                brush = brush,
                shape = RoundedCornerShape(16.dp),
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}

@Composable
private fun ShimmerBox(
    modifier: Modifier,
    brush: Brush,
    shape: Shape = RoundedCornerShape(6.dp),
) {
    // Clipping comes before the background, which keeps the gradient inside the circle or rounded
    // rectangle.
    Box(modifier = modifier.clip(shape).background(brush))
}

// Horizontal gradient band that sweeps endlessly from left to right.
@Composable
private fun rememberShimmerBrush(palette: UserLevelPalette): Brush {
    val infiniteTransition = rememberInfiniteTransition(label = "user-level-shimmer")
    // Reading translate.value during composition means the brush is rebuilt with a new offset on
    // every animation frame.
    val translate = infiniteTransition.animateFloat(
        initialValue = ShimmerStartX,
        targetValue = ShimmerEndX,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = ShimmerDurationMs, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "user-level-shimmer-x",
    )

    // With linearGradient's default clamp tile mode, anything outside the 600px band takes the
    // separator colour, so only the band itself shows the iconButton highlight.
    return Brush.linearGradient(
        colors = listOf(palette.separator, palette.iconButton, palette.separator),
        start = Offset(translate.value, 0f),
        end = Offset(translate.value + ShimmerGradientWidth, 0f),
    )
}

private const val ShimmerDurationMs = 1400
/**
 * The band runs from -1000 to 2000 px in 1400 ms, about 2.1 px per ms; at the start it covers
 * -1000 to -400, which is fully off-screen on the left.
 */
private const val ShimmerStartX = -1_000f
private const val ShimmerEndX = 2_000f
private const val ShimmerGradientWidth = 600f
