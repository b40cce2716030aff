/*
 * Draws one avatar circle whose centre and radius can be interpolated between two rects, so a
 * transition can move it across the screen. The avatar component is measured once at a fixed base
 * radius. setCircle or flyTo store the target circle, and onDraw scales the canvas about that
 * centre to reach it. Image loading and style calls go straight to the component, whose change
 * listener triggers a redraw.
 */
package org.elvefen.stories_v2.transition

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.RequestManager
import org.elvefen.media.view.components.AvatarDrawComponent

/**
 * A single avatar circle drawn at an interpolated center and radius, used to
 * fly an avatar from one rect to another during a transition.
 */
class FlyingAvatarView(
    context: Context,
) : View(context) {
    /**
     * This is the fixed radius the component is measured at; onDraw scales relative to it.
     */
    private val baseRadius = BASE_DP * resources.displayMetrics.density
    private val avatar =
        AvatarDrawComponent().apply {
            setRadius(baseRadius.toInt())
            setOnChangedListener { this@FlyingAvatarView.invalidate() }
            measure()
        }

    private var cx = 0f
    private var cy = 0f
    private var radius = 0f

    fun setRequestManager(rm: RequestManager) {
        avatar.setRequestManager(rm)
    }

    fun setBorder(
        color: Int,
        widthPx: Float,
    ) {
        avatar.setBorderStyle(color, widthPx)
    }

    fun setFallback(
        drawable: Drawable?,
        tint: Int,
    ) {
        avatar.setFallbackDrawable(drawable)
        avatar.setFallbackTint(tint)
    }

    fun loadAvatar(url: String?) {
        avatar.loadImage(url)
    }

    /** Sets the circle's center and radius and redraws. */
    fun setCircle(
        centerX: Float,
        centerY: Float,
        r: Float,
    ) {
        cx = centerX
        cy = centerY
        radius = r
        invalidate()
    }

    fun flyTo(
        from: Rect,
        to: Rect,
        t: Float,
    ) {
        // Centre and radius move linearly with t, which is not clamped. Only the rects' widths set
        // the radius: from width 40 to width 120, t 0.5 gives 20 + (60 - 20) * 0.5 = 40.
        setCircle(
            from.exactCenterX() + (to.exactCenterX() - from.exactCenterX()) * t,
            from.exactCenterY() + (to.exactCenterY() - from.exactCenterY()) * t,
            (from.width() / 2f) + ((to.width() / 2f) - (from.width() / 2f)) * t,
        )
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until a positive radius has been set.
        if (radius <= 0f) return
        // For example, base 28dp at density 2 is 56px, so a radius of 28px gives a scale of 0.5.
        val s = radius / baseRadius
        canvas.save()
        canvas.scale(s, s, cx, cy)
        avatar.drawCentered(canvas, cx, cy)
        canvas.restore()
    }

    fun recycle() = avatar.recycle()

    /**
     * The component is recycled when the view leaves its window.
     */
    override fun onDetachedFromWindow() {
        recycle()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val BASE_DP = 28f
    }
}
