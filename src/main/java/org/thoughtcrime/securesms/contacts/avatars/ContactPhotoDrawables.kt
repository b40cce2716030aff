/*
 * Draws avatars as filled circles, either with a tinted icon or with initials in the middle.
 * avatarBackground and avatarForeground pick the colours: the avatar colour with dark text, or a
 * fixed grey with white when inverted. circleWithIcon layers the icon over the circle and
 * recomputes its inset whenever the bounds change. InitialsDrawable draws both circle and text
 * itself, sized to the smaller side of its bounds.
 */
package org.thoughtcrime.securesms.contacts.avatars

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import org.thoughtcrime.securesms.conversation.colors.AvatarColor

/** Text colour on an avatar background: dark on the light avatar colours, white when inverted. */
internal fun avatarForeground(inverted: Boolean): Int = if (inverted) Color.WHITE else 0xFF3C3C43.toInt()

internal fun avatarBackground(color: AvatarColor, inverted: Boolean): Int = if (inverted) 0xFF5A5A5F.toInt() else color.colorInt

/** A filled circle with an icon drawn over it at [insetFraction] of the size from each side. */
internal fun circleWithIcon(context: Context, iconRes: Int, color: AvatarColor, inverted: Boolean, insetFraction: Float): Drawable {
  val background = ShapeDrawable(OvalShape()).apply { paint.color = avatarBackground(color, inverted) }
  // Mutated before tinting so the tint stays on this copy and not on other drawables loaded from
  // the same resource. If the resource loads nothing, only the circle is returned.
  val icon = ContextCompat.getDrawable(context, iconRes)?.mutate()?.also {
    DrawableCompat.setTint(it, avatarForeground(inverted))
  } ?: return background
  return object : LayerDrawable(arrayOf(background, icon)) {
    override fun onBoundsChange(bounds: Rect) {
      // The inset follows the width: at 100 px wide with insetFraction 0.25, the icon sits 25 px
      // from each side and is 50 px square. Layer 1 is the icon.
      val inset = (bounds.width() * insetFraction).toInt()
      setLayerInset(1, inset, inset, inset, inset)
      super.onBoundsChange(bounds)
    }
  }
}

/** A filled circle with one or two letters in its middle. */
internal class InitialsDrawable(
  private val initials: String,
  backgroundColor: Int,
  foregroundColor: Int,
  private val size: Int
) : Drawable() {

  private val background = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }
  private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = foregroundColor
    typeface = Typeface.DEFAULT_BOLD
    textAlign = Paint.Align.CENTER
  }

  override fun draw(canvas: Canvas) {
    val b = bounds
    val radius = minOf(b.width(), b.height()) / 2f
    canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, background)
    text.textSize = radius * 0.8f
    // ascent is negative, so this moves the baseline down by half the text's height and centres
    // the glyphs. With a radius of 50 the text size is 40 px.
    val baseline = b.exactCenterY() - (text.descent() + text.ascent()) / 2f
    canvas.drawText(initials, b.exactCenterX(), baseline, text)
  }

  override fun getIntrinsicWidth(): Int = size

  override fun getIntrinsicHeight(): Int = size

  override fun setAlpha(alpha: Int) {
    background.alpha = alpha
    text.alpha = alpha
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    // Only the text takes the filter; the circle keeps its colour.
    text.colorFilter = colorFilter
  }

  @Deprecated("Deprecated in Java")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
