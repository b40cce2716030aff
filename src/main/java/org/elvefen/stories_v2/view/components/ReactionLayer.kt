/*
 * Tapping an emoji goes through fire(), which takes a cached glyph bitmap, adds a Burst with a
 * sideways jitter and starts a ValueAnimator that writes the burst's progress and calls the
 * invalidate callback on each frame. The host must call draw() from its own drawing pass, where
 * each burst's progress becomes alpha, rise and scale across three stages. A burst removes itself
 * when its animator ends, and clear() cancels every burst still in flight. configure() must run
 * before fire(), because fire() does nothing while glyphPx is still zero.
 */
package org.elvefen.stories_v2.view.components

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.animation.PathInterpolator

import androidx.core.graphics.withTranslation

import kotlin.math.ceil
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Draws reaction emojis that rise, scale and fade out. Each glyph is
 * rasterized once (with its shadow) into a cached bitmap and drawn scaled.
 */
class ReactionLayer(private val invalidate: () -> Unit) {

  /** One fired emoji: its glyph bitmap, start position and rise distance. */
  class Burst(
    val bitmap: Bitmap,
    val centerX: Float,
    val baseY: Float,
    /** How far (px) the glyph rises over the whole animation. */
    val travel: Float
  ) {
    /** Animation progress, 0..1. */
    var progress: Float = 0f
    var animator: ValueAnimator? = null
  }

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    isFilterBitmap = true
  }
  private val bursts = ArrayList<Burst>(4)
  private val interpolator = PathInterpolator(0.2f, 0.6f, 0.3f, 1.0f)

  private var glyphPx = 0f
  private var shadowPad = 0f
  private var offsetRange = 0f

  fun configure(emojiBasePx: Float, shadowPadPx: Float, offsetRangePx: Float) {
    // The bitmap is rasterized at the largest scale draw() ever uses, so drawing only ever scales
    // it down and never blurs it by enlarging.
    glyphPx = emojiBasePx * PEAK_SCALE
    shadowPad = shadowPadPx
    offsetRange = offsetRangePx
  }

  fun draw(canvas: Canvas) {
    for (i in 0 until bursts.size) {
      val burst = bursts[i]
      val p = burst.progress
      // Three stages: pop in while rising a little, float up, then fade out.
      val alpha: Float
      val riseFraction: Float
      val scale: Float
      // Stages split at p = 0.15 and 0.6. For example, p = 0.3 gives t = 0.15 / 0.45 ≈ 0.333,
      // scale = 1.35 - 0.3 × 0.333 = 1.25 and relative ≈ 0.926.
      when {
        p < STAGE_RISE -> {
          val t = p / STAGE_RISE
          alpha = t
          riseFraction = lerp(0f, RISE_RATIO, t)
          scale = lerp(0.4f, PEAK_SCALE, t)
        }

        p < STAGE_FLOAT -> {
          val t = (p - STAGE_RISE) / (STAGE_FLOAT - STAGE_RISE)
          alpha = 1f
          riseFraction = lerp(RISE_RATIO, FLOAT_RATIO, t)
          scale = lerp(PEAK_SCALE, 1.05f, t)
        }

        else -> {
          val t = (p - STAGE_FLOAT) / (1f - STAGE_FLOAT)
          alpha = lerp(1f, 0f, t)
          riseFraction = lerp(FLOAT_RATIO, 1f, t)
          scale = lerp(1.05f, 0.75f, t)
        }
      }

      paint.alpha = (alpha * 255f).toInt().coerceIn(0, 255)
      // The bitmap is square, so half of its width also centres it vertically on (cx, cy).
      val half = burst.bitmap.width / 2f
      // The glyph bitmap is rasterized at peak scale, so scale relative to it.
      val relative = scale / PEAK_SCALE
      val cx = burst.centerX
      // At p = 1, riseFraction is 1, so the glyph ends exactly travel px above baseY.
      val cy = burst.baseY - burst.travel * riseFraction
      canvas.withTranslation(cx, cy) {
        scale(relative, relative)
        drawBitmap(burst.bitmap, -half, -half, paint)
      }
    }
  }

  fun fire(emoji: String, centerX: Float, baseY: Float, travel: Float) {
    if (glyphPx <= 0f) return
    // The jitter falls in [-offsetRange/2, offsetRange/2), which spreads repeated taps sideways.
    val jitter = (Random.nextFloat() - 0.5f) * offsetRange
    val burst = Burst(obtain(emoji), centerX + jitter, baseY, travel)
    bursts.add(burst)

    val animator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = DURATION_MS
      interpolator = this@ReactionLayer.interpolator
      addUpdateListener {
        burst.progress = it.animatedValue as Float
        invalidate()
      }
      addListener(
        object : AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator) {
            // This also runs after a cancel, because Android calls onAnimationEnd after
            // onAnimationCancel.
            bursts.remove(burst)
            invalidate()
          }
        }
      )
    }
    animator.start()
    burst.animator = animator
  }

  fun clear() {
    // Cancelling ends each animator, and its end listener removes the burst from bursts, so the
    // loop works on a copy to avoid changing the list while iterating it.
    val inFlight = ArrayList(bursts)
    bursts.clear()
    inFlight.forEach { it.animator?.cancel() }
  }

  private fun obtain(emoji: String): Bitmap {
    // The side is the glyph plus shadow room on both edges, rounded up. For example, 40.5 + 2 × 6
    // gives 53. The minimum of 1 keeps createBitmap from getting a zero size.
    val glyphMax = ceil(glyphPx + shadowPad * 2f).toInt().coerceAtLeast(1)
    return cache.getOrPut("$emoji@$glyphMax") { rasterize(emoji, glyphPx, shadowPad, glyphMax) }
  }

  private fun lerp(from: Float, to: Float, fraction: Float) = from + (to - from) * fraction

  private companion object {
    private const val DURATION_MS = 1500L

    private const val STAGE_RISE = 0.15f
    private const val STAGE_FLOAT = 0.6f
    private const val RISE_RATIO = 0.029411765f
    private const val FLOAT_RATIO = 0.5294118f
    private const val PEAK_SCALE = 1.35f

    private const val SHADOW_COLOR = 0x59000000

    /** Rasterized glyphs keyed by "$emoji@$sizePx", shared for the whole process. */
    private val cache = HashMap<String, Bitmap>(8)

    private fun rasterize(emoji: String, glyphPx: Float, shadowPad: Float, sizePx: Int): Bitmap {
      val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
      val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = glyphPx
        setShadowLayer(shadowPad, 0f, shadowPad * 0.4f, SHADOW_COLOR)
      }
      // ascent is negative and descent is positive, so subtracting their average puts the glyph's
      // vertical middle at the bitmap centre.
      val baseline = sizePx / 2f - (paint.ascent() + paint.descent()) / 2f
      Canvas(bitmap).drawText(emoji, sizePx / 2f, baseline, paint)
      return bitmap
    }
  }
}
