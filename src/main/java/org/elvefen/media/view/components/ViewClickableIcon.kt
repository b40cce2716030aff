/*
 * Draws a fixed-size icon straight onto a caller's canvas as a DrawableItem, with an optional
 * checked image, half-alpha dimming when disabled, a filled circle behind it, a drop shadow and a
 * bounce animation. The owner calls setPosition to place both the icon square and its padded touch
 * area, then calls draw each frame and isPressed for hit tests. A bounce changes animScale on each
 * animator update and calls onChanged, so the owner can redraw.
 */
package org.elvefen.media.view.components

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.animation.OvershootInterpolator
import androidx.core.graphics.drawable.DrawableCompat

class ViewClickableIcon(
    drawable: Drawable?,
    checkedDrawable: Drawable? = null,
    color: Int = 0,
    colorChecked: Int = 0,
    shadowEnabled: Boolean = false,
    private val iconSize: Int,
    private val touchPadding: Rect = Rect(),
    private val animateOnToggle: Boolean = false,
    private val onChanged: (() -> Unit)? = null
) : DrawableItem {

    private val position = Rect()
    private val touchRect =  Rect()

    /**
     * Each drawable is mutated, wrapped, tinted only for a nonzero color and bounded at the
     * origin; draw translates the canvas to position instead of moving these bounds.
     */
    private var normalDrawable: Drawable? = wrapDrawable(drawable, color)
    private var checkedDrawable: Drawable? = wrapDrawable(checkedDrawable, colorChecked)

    /**
     * Fixed by whether a checked drawable was given; without one, checked can still flip, but draw
     * and isChecked ignore it.
     */
    private var checkable = checkedDrawable != null
    private var checked = false

    private var enabled = true
    private var lastAlpha = 255
    private var lastAlphaDrawable: Drawable? = null

    private var bgPaint: Paint? = null
    private var bgPadding = 0

    private var animScale = 1f
    private var bounceAnimator: ValueAnimator? = null

    /**
     * The layer in drawWithShadow is padded by 7 px per side, which equals this blur radius of 5
     * plus the offset of 2.
     */
    private val shadowPaint: Paint? = if (shadowEnabled) Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setShadowLayer(5f, 2f, 2f, Color.BLACK)
    } else null
    private val shadowLayerRect =  RectF()
    private val blackFilter =
        if (shadowEnabled) PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN) else null

    private fun wrapDrawable(d: Drawable?, color: Int): Drawable? {
        if (d == null) return null
        return DrawableCompat.wrap(d.mutate()).also {
            if (color != 0) DrawableCompat.setTint(it, color)
            it.setBounds(0, 0, iconSize, iconSize)
        }
    }

    /**
     * Coordinates are truncated, e.g. x=10.7 with iconSize 24 and left and right touch padding of
     * 8 gives an icon span of 10..34 and a touch span of 2..42.
     */
    override fun setPosition(x: Float, y: Float) {
        val px = x.toInt()
        val py = y.toInt()
        position.set(px, py, px + iconSize, py + iconSize)
        touchRect.set(
            px - touchPadding.left, py - touchPadding.top,
            px + iconSize + touchPadding.right, py + iconSize + touchPadding.bottom
        )
    }

    fun copyBounds(out: Rect) {
        out.set(position)
    }

    override fun draw(canvas: Canvas) {
        val drawable = if (checkable && checked) checkedDrawable else normalDrawable
        if (drawable == null) return

        // A disabled icon draws at half alpha. The value is written only when it or the drawable
        // differs from the last one.
        val alpha = if (enabled) 255 else 128
        if (alpha != lastAlpha || drawable !== lastAlphaDrawable) {
            drawable.alpha = alpha
            lastAlpha = alpha
            lastAlphaDrawable = drawable
        }

        // Scaling about the icon center inside a save and restore grows the circle and the icon
        // together and leaves the canvas matrix as it was.
        val needsScale = animScale != 1f
        if (needsScale) canvas.save()
        if (needsScale) canvas.scale(
            animScale, animScale,
            position.exactCenterX(),
            position.exactCenterY()
        )

        bgPaint?.let {
            // For example, iconSize 24 with bgPadding 6 gives a radius of 18.
            val radius = iconSize / 2f + bgPadding
            canvas.drawCircle(
                position.exactCenterX(), position.exactCenterY(),
                radius, it
            )
        }

        if (shadowPaint != null && blackFilter != null) {
            drawWithShadow(canvas, drawable, position.left.toFloat(), position.top.toFloat())
        } else {
            canvas.save()
            canvas.translate(position.left.toFloat(), position.top.toFloat())
            drawable.draw(canvas)
            canvas.restore()
        }

        if (needsScale) canvas.restore()
    }

    override fun measure() {}

    override fun isPressed(event: MotionEvent?): Boolean {
        if (!enabled) return false
        return event?.let { touchRect.contains(it.x.toInt(), it.y.toInt()) } ?: false
    }

    /**
     * Unlike setChecked, this flips even when nothing has changed elsewhere and never calls
     * onChanged itself; only animator updates do.
     */
    fun toggle() {
        checked = !checked
        if (animateOnToggle) startBounce()
    }

    fun isChecked(): Boolean = checkable && checked

    fun getBounds(out: Rect) {
        out.set(position)
    }

    fun setChecked(value: Boolean, animate: Boolean = true) {
        // An unchanged value returns before anything is cancelled or reported; otherwise a running
        // bounce is reset to scale 1 first.
        if (checked == value) return
        cancelAnimation()
        checked = value
        if (animate) startBounce()
        onChanged?.invoke()
    }

    /**
     * Only the normal drawable is retinted; the checked one keeps its constructor color.
     */
    fun setTint(color: Int) {
        normalDrawable?.let { DrawableCompat.setTint(it, color) }
    }

    fun setCircleBackground(color: Int, padding: Int) {
        // A color of 0 removes the circle; the padding is stored either way.
        if (color == 0) {
            bgPaint = null
        } else {
            if (bgPaint == null) bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                .apply { style = Paint.Style.FILL }
            bgPaint!!.color = color
        }
        bgPadding = padding
    }

    fun setBgAlpha(alpha: Int) {
        // Has no effect without a circle, and the next setCircleBackground color replaces this
        // alpha.
        bgPaint?.alpha = alpha
    }

    /**
     * Unlike the constructor path, no tint is applied here; draw sets the new drawable's alpha on
     * its next call because the drawable differs from lastAlphaDrawable.
     */
    fun setDrawable(icon: Drawable?) {
        normalDrawable = icon?.let {
            DrawableCompat.wrap(it.mutate()).also { d ->
                d.setBounds(0, 0, iconSize, iconSize)
            }
        }
    }

    fun drawable(): Drawable? = normalDrawable

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun isEnabled(): Boolean  = enabled

    fun cancelAnimation() {
        bounceAnimator?.cancel()
        // Resetting the scale means the next draw skips scaling, even if the bounce stopped
        // midway.
        animScale = 1f
    }

    fun startBounce() {
        bounceAnimator?.cancel()
        // The scale goes 1 to 1.3 and back over 400 ms, and the overshoot tension of 2 carries it
        // past those values.
        bounceAnimator = ValueAnimator.ofFloat(1f, 1.3f, 1f).apply {
            duration = 400
            interpolator = OvershootInterpolator(2f)
            addUpdateListener { animScale = it.animatedValue as Float
                onChanged?.invoke()
            }
            start()
        }
    }

    // Draws a black-filtered copy into a shadowed layer, then the drawable itself on top.
    private fun drawWithShadow(canvas: Canvas, d: Drawable, x: Float, y: Float) {
        // The drawable's own filter is put back before the visible second pass.
        val save = d.colorFilter
        d.colorFilter = blackFilter
        shadowLayerRect.set(x - 7, y - 7, x + iconSize + 7, y + iconSize + 7)
        // When restored, the layer is composited through shadowPaint, so the black silhouette
        // casts the shadow beneath the icon that is drawn next.
        val count = canvas.saveLayer(shadowLayerRect, shadowPaint)
        canvas.translate(x, y)
        d.draw(canvas)
        canvas.restoreToCount(count)
        d.colorFilter = save
        canvas.save()
        canvas.translate(x, y)
        d.draw(canvas)
        canvas.restore()
    }
}
