/*
 * Draws an animated loading placeholder: ShimmerBar clips a Box to a rounded rectangle and fills
 * it with a gradient brush whose horizontal position is driven by an infinite transition. The
 * brush takes its colors from rememberAboutPalette, so it follows the About screen's theme, and
 * each bar composes its own transition rather than sharing one.
 */
package org.elvefen.super_like.about.compose

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

/**
 * Shimmer brush: a 600px-wide gradient band sweeping left to right across
 * the surface, built from the palette's separator and icon button colors.
 */
@Composable
fun rememberAboutShimmerBrush(): Brush {
  val palette = rememberAboutPalette()
  val transition = rememberInfiniteTransition(label = "about-shimmer")
  // Linear easing moves the band a constant 3000 px per 1400 ms, about 2.1 px per ms; Restart
  // jumps back to -1000, where the band spans -1000 to -400 and so lies left of the surface.
  val offsetX by transition.animateFloat(
    initialValue = -1000f,
    targetValue = 2000f,
    animationSpec = infiniteRepeatable(
      animation = tween(SHIMMER_DURATION_MS, easing = LinearEasing),
      repeatMode = RepeatMode.Restart
    ),
    label = "about-shimmer-x"
  )
  // With the default clamp tile mode, areas outside start..end take the end colors, so the bar
  // reads as separator and only the band's middle shifts toward iconButtonBackground.
  return Brush.linearGradient(
    colors = listOf(
      palette.separator,
      palette.iconButtonBackground,
      palette.separator
    ),
    start = Offset(offsetX, 0f),
    end = Offset(offsetX + SHIMMER_GRADIENT_WIDTH, 0f)
  )
}

@Composable
fun ShimmerBar(modifier: Modifier = Modifier) {
  val brush = rememberAboutShimmerBrush()
  Box(
    modifier = modifier
      .clip(RoundedCornerShape(SHIMMER_RADIUS))
      .background(brush)
  )
}

private val SHIMMER_RADIUS = 6.dp
private const val SHIMMER_DURATION_MS = 1400
private const val SHIMMER_GRADIENT_WIDTH = 600f
