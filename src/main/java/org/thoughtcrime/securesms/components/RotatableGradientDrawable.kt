package org.thoughtcrime.securesms.components

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * A linear gradient over the drawable's bounds at [degrees] (0 = left to right, counter-clockwise
 * like a CSS angle turned to Android's y-down axis). The gradient line is long enough to reach
 * every corner, so no corner is left in a clamped end colour. [positions] as in [LinearGradient].
 */
class RotatableGradientDrawable(
  private val degrees: Float,
  private val colors: IntArray,
  private val positions: FloatArray?
) : Drawable() {

  constructor(degrees: Int, colors: IntArray, positions: FloatArray?) : this(degrees.toFloat(), colors, positions)

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  override fun onBoundsChange(bounds: Rect) {
    super.onBoundsChange(bounds)
    val radians = Math.toRadians(degrees.toDouble())
    val dx = cos(radians).toFloat()
    val dy = -sin(radians).toFloat()
    // Half the projection of the bounds onto the gradient direction.
    val half = (abs(bounds.width() * dx) + abs(bounds.height() * dy)) / 2f
    val cx = bounds.exactCenterX()
    val cy = bounds.exactCenterY()
    paint.shader = LinearGradient(
      cx - dx * half, cy - dy * half,
      cx + dx * half, cy + dy * half,
      colors, positions, Shader.TileMode.CLAMP
    )
  }

  override fun draw(canvas: Canvas) {
    canvas.drawRect(bounds, paint)
  }

  override fun setAlpha(alpha: Int) {
    paint.alpha = alpha
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    paint.colorFilter = colorFilter
  }

  @Deprecated("Deprecated in Java")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
