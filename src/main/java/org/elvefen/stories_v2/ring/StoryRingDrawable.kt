package org.elvefen.stories_v2.ring

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * A [Drawable] that paints the story ring inside its bounds.
 *
 * The caller owns the state and pushes it via [setState].
 */
class StoryRingDrawable : Drawable() {

    private val painter = StoryRingPainter()

    private var strokePx = 0f
    private var insetPx = 0f

    private var hasStory = false
    private var seenFraction = 0f
    private var loading = false

    // Geometry cached on configure and bounds changes.
    private var cx = 0f
    private var cy = 0f
    private var radius = 0f

    /**
     * Sets stroke width and colors in pixels / resolved color ints.
     *
     * [insetPx] shrinks the ring's radius inward from the bounds-fitting size.
     */
    fun configure(
        strokePx: Float,
        brandTop: Int,
        brandBot: Int,
        seenColor: Int,
        insetPx: Float = 0f,
    ) {
        painter.configure(strokePx, brandTop, brandBot, seenColor)
        this.strokePx = strokePx
        this.insetPx = insetPx
        recomputeGeometry()
        invalidateSelf()
    }

    /**
     * Updates the ring state. No-op when nothing changed, so no spurious invalidate happens.
     */
    fun setState(hasStory: Boolean, unseen: Boolean, loading: Boolean) {
        // Seen is all-or-nothing at this level, so the painter never gets a partial fraction from
        // here.
        val newSeen = if (unseen) 0f else 1f
        // Exact float comparison holds because seenFraction here is only ever 0f or 1f.
        if (this.hasStory == hasStory && this.seenFraction == newSeen && this.loading == loading) return
        this.hasStory = hasStory
        this.seenFraction = newSeen
        this.loading = loading
        invalidateSelf()
    }

    override fun onBoundsChange(bounds: Rect) {
        recomputeGeometry()
    }

    /**
     * Example: 100×80 bounds, a 4px stroke and a 2px inset give radius (80 − 4) / 2 − 2 = 36.
     */
    private fun recomputeGeometry() {
        cx = bounds.exactCenterX()
        cy = bounds.exactCenterY()
        // Keep the whole stroke inside the bounds, then shrink further by the inset.
        radius = (kotlin.math.min(bounds.width(), bounds.height()) - strokePx) / 2f - insetPx
    }

    override fun draw(canvas: Canvas) {
        // Radius is zero or negative when the stroke and inset don't fit inside the bounds.
        if (!hasStory || radius <= 0f) return
        // The painter returns true while loading, so each draw schedules the next frame until
        // loading stops.
        if (painter.draw(canvas, cx, cy, radius, seenFraction, loading)) invalidateSelf()
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
