package org.thoughtcrime.securesms.components.emoji

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.TextPaint

/**
 * Drawables of reaction emoji, drawn with the system emoji font so they scale to any bounds.
 */
object ReactionEmojiLoader {

  /**
   * Null for a null or blank emoji.
   */
  @JvmStatic
  fun drawable(context: Context, emoji: CharSequence?): Drawable? {
    if (emoji.isNullOrBlank()) return null
    return EmojiTextDrawable(emoji.toString(), context.resources.displayMetrics.density)
  }

  /**
   * The emoji text, sized to fill the height of its bounds and centred in them.
   */
  private class EmojiTextDrawable(private val emoji: String, density: Float) : Drawable() {

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val fallbackSize = (24 * density).toInt()

    override fun draw(canvas: Canvas) {
      val b = bounds
      if (b.isEmpty) return
      // Emoji glyphs are about as tall as 0.8 of the text size.
      paint.textSize = b.height() / 1.2f
      val metrics = paint.fontMetrics
      val baseline = b.exactCenterY() - (metrics.ascent + metrics.descent) / 2f
      canvas.drawText(emoji, b.exactCenterX(), baseline, paint)
    }

    override fun getIntrinsicWidth(): Int = fallbackSize

    override fun getIntrinsicHeight(): Int = fallbackSize

    override fun setAlpha(alpha: Int) {
      paint.alpha = alpha
      invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
      paint.colorFilter = colorFilter
      invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
  }
}
