/*
 * Draws a fixed-height stage with a large bobbing coin over fourteen small icons that each drift
 * outward from the center on a repeating cycle. AboutHeroAnimation runs one frame-clock loop that
 * writes elapsed milliseconds into a shared LongState. Each Image reads that state and the
 * collapse provider inside graphicsLayer, so per-frame motion changes only layer properties. As
 * collapse progress goes from 0 to 1, every element shrinks to 30% and fades out.
 */
package org.elvefen.super_like.about.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.LongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import org.thoughtcrime.securesms.R
import kotlin.math.PI
import kotlin.math.sin

private const val BIG_COIN_BOB_DP = 6
private const val BIG_COIN_BOB_PERIOD_MS = 3800L
private const val FADE_IN_END = 0.2f
private const val FADE_OUT_START = 0.8f
/**
 * The collapse factor is 1 - 0.7 * progress, so at progress 1 each element draws at 0.3 of its
 * size.
 */
private const val STAGE_COLLAPSE_SCALE = 0.7f

/**
 * Delays step by 400 ms, so the icons start at different phases of their cycles instead of
 * bursting together.
 */
private val Particles = listOf(
  Particle(R.drawable.ic_super_like_yellow_30, 20, 140, -110, 0.9f, 15f, 0.9f, 5600L, 0L),
  Particle(R.drawable.ic_super_like_purple_30, 18, -130, -120, 0.75f, -12f, 0.75f, 5900L, 400L),
  Particle(R.drawable.ic_super_like_yellow_30, 16, -100, 130, 0.8f, -8f, 0.8f, 6200L, 800L),
  Particle(R.drawable.ic_super_like_purple_30, 22, 120, 100, 0.95f, 18f, 0.95f, 5500L, 1200L),
  Particle(R.drawable.ic_super_like_purple_30, 18, 170, -50, 0.7f, 10f, 0.7f, 5800L, 1600L),
  Particle(R.drawable.ic_super_like_yellow_30, 20, -180, 20, 0.9f, -16f, 0.9f, 5700L, 2000L),
  Particle(R.drawable.ic_super_like_purple_30, 16, 60, -170, 0.65f, 22f, 0.65f, 6500L, 2400L),
  Particle(R.drawable.ic_super_like_yellow_30, 18, -50, 160, 0.8f, -4f, 0.85f, 6000L, 2800L),
  Particle(R.drawable.ic_super_like_yellow_30, 22, 90, -150, 1.0f, -20f, 1.0f, 5400L, 3200L),
  Particle(R.drawable.ic_super_like_purple_30, 18, -110, 160, 0.7f, 6f, 0.7f, 6300L, 3600L),
  Particle(R.drawable.ic_super_like_purple_30, 20, 160, 140, 0.8f, -14f, 0.85f, 5900L, 4000L),
  Particle(R.drawable.ic_super_like_yellow_30, 16, -160, -90, 0.6f, 12f, 0.6f, 6400L, 4400L),
  Particle(R.drawable.ic_super_like_purple_30, 20, 40, 170, 0.85f, -18f, 0.85f, 5600L, 4800L),
  Particle(R.drawable.ic_super_like_yellow_30, 18, -30, -180, 0.75f, 8f, 0.75f, 6100L, 5200L)
)

private val STAGE_HEIGHT = 200.dp
private val BIG_COIN_SIZE = 104.dp

@Composable
fun AboutHeroAnimation(
  collapseProgressProvider: () -> Float,
  modifier: Modifier = Modifier
) {
  val timeMs = remember { mutableLongStateOf(0L) }

  // Elapsed milliseconds since the first frame, updated every frame
  LaunchedEffect(Unit) {
    // The first frame's timestamp is the baseline, so elapsed time starts at 0 no matter when
    // composition began.
    val start = withFrameNanos { it }
    while (true) {
      val now = withFrameNanos { it }
      // Integer division turns nanoseconds into whole milliseconds, so the value changes at most
      // once per millisecond.
      timeMs.longValue = (now - start) / 1_000_000L
    }
  }

  Box(
    modifier = modifier
      .fillMaxWidth()
      .height(STAGE_HEIGHT),
    contentAlignment = Alignment.Center
  ) {
    Particles.forEach { particle ->
      ParticleView(
        particle = particle,
        time = timeMs,
        collapseProgressProvider = collapseProgressProvider
      )
    }
    BigCoin(time = timeMs, collapseProgressProvider = collapseProgressProvider)
  }
}

@Composable
private fun ParticleView(
  particle: Particle,
  time: LongState,
  collapseProgressProvider: () -> Float
) {
  Image(
    painter = painterResource(particle.iconRes),
    contentDescription = null,
    modifier = Modifier
      .size(particle.sizeDp.dp)
      .graphicsLayer {
        // Adding the delay shifts the phase. With a delay of 400 and a duration of 5900 at time 0,
        // cycleTime is 400 and t is about 0.068, so t always stays in [0, 1).
        val cycleTime = (time.longValue + particle.delayMs) % particle.durationMs
        val t = cycleTime.toFloat() / particle.durationMs.toFloat()
        val emission = emissionAlphaEnvelope(t)

        // The envelope is 0 only at t = 0, and the early return leaves the other layer properties
        // unset for that frame.
        if (emission <= 0f) {
          alpha = 0f
          return@graphicsLayer
        }

        // Travel is linear from the center, so at t = 0.5 the icon sits halfway to its target
        // offset.
        translationX = particle.targetDxDp.dp.toPx() * t
        translationY = particle.targetDyDp.dp.toPx() * t

        val collapseProgress = collapseProgressProvider()
        // The icon grows from zero as it travels, reaching its full scale only at the end of the
        // cycle.
        val baseScale = particle.scale * t
        val collapseFactor = 1f - STAGE_COLLAPSE_SCALE * collapseProgress

        scaleX = baseScale * collapseFactor
        scaleY = baseScale * collapseFactor
        rotationZ = particle.rotationDeg * t
        // For example, an emission of 0.5, a peak of 0.8 and a collapse of 0.25 give 0.5 * 0.8 *
        // 0.75 = 0.3.
        alpha = emission * particle.peakAlpha * (1f - collapseProgress)
      }
  )
}

@Composable
private fun BigCoin(
  time: LongState,
  collapseProgressProvider: () -> Float
) {
  Image(
    painter = painterResource(R.drawable.ic_super_like_yellow_30),
    contentDescription = null,
    modifier = Modifier
      .size(BIG_COIN_SIZE)
      .graphicsLayer {
        // Vertical bobbing along a sine wave over one period
        val bobT = (time.longValue % BIG_COIN_BOB_PERIOD_MS).toFloat() / BIG_COIN_BOB_PERIOD_MS
        // One 6 dp swing per 3800 ms. At 950 ms, bobT is 0.25, sin gives 1, and the coin sits 6 dp
        // lower.
        translationY = sin(bobT * 2f * PI.toFloat()) * BIG_COIN_BOB_DP.dp.toPx()

        val collapseProgress = collapseProgressProvider()
        val collapseFactor = 1f - STAGE_COLLAPSE_SCALE * collapseProgress
        scaleX = collapseFactor
        scaleY = collapseFactor
        alpha = 1f - collapseProgress
      }
  )
}

// Fades in over the start of the cycle and out over its end
private fun emissionAlphaEnvelope(t: Float): Float {
  return when {
    // A linear ramp: t = 0.1 gives 0.5 on the fade-in, and t = 0.9 gives 0.1 / 0.2 = 0.5 on the
    // fade-out.
    t < FADE_IN_END -> t / FADE_IN_END
    t > FADE_OUT_START -> (1f - t) / (1f - FADE_OUT_START)
    else -> 1f
  }
}
