/*
 * Draws a row of page dots for a pager, with at most five dots in a window that slides with the
 * scroll position once there are more than five pages; dots at and just beyond the window edges
 * shrink and fade. setScrollState and setCurrentPage store a fractional position that draw reads.
 * For each dot, draw blends an edge-based size and alpha toward the full active size and opacity
 * by how close the dot is to that position. setPosition gives the centre of the dot at the window
 * start, and getWidth reports the span for layout. With one page or fewer nothing is drawn and
 * scroll updates are ignored.
 */
package org.elvefen.media.view.carousel

import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent

import org.elvefen.media.view.components.DrawableItem
import kotlin.math.abs


internal class MediaPagerIndicator : DrawableItem {

    private var x = 0f
    private var y = 0f

    private var primarySize = 0f
    private var secondarySize = 0f
    private var smallSize = 0f
    private var midSize = 0f
    private var spacing = 0f

    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val normalPaint = Paint(Paint.ANTI_ALIAS_FLAG)


    fun configure(
        primarySize: Int,
        secondarySize: Int,
        smallSize: Int,
        spacing: Int,
        primaryColor: Int,
        secondaryColor: Int
    ) {
        this.primarySize = primarySize.toFloat()
        this.secondarySize = secondarySize.toFloat()
        this.smallSize = smallSize.toFloat()
        // Dots at the first and last window slots use midSize, halfway between the resting and
        // edge diameters; for example secondary 8 and small 4 give 6.
        this.midSize = (this.secondarySize + this.smallSize) / 2f
        this.spacing = spacing.toFloat()
        activePaint.color = primaryColor
        normalPaint.color = secondaryColor
    }

    fun setPrimarySize(size: Int) {
        primarySize = size.toFloat()
        // smallSize takes a default only while it is still unset. Primary 12 gives a small
        // diameter of 6, and a value set by configure is kept.
        if (smallSize == 0f) {
            smallSize = primarySize * 0.5f
        }
        midSize = (secondarySize + smallSize) / 2f
    }

    fun setSecondarySize(size: Int) {
        secondarySize = size.toFloat()
        midSize = (secondarySize + smallSize) / 2f
    }

    fun setPrimaryColor(color: Int) {
        activePaint.color = color
    }

    fun setSecondaryColor(color: Int) {
        normalPaint.color = color
    }

    fun setSpacing(spacing: Int) {
        this.spacing = spacing.toFloat()
    }

    private var pages = 0
    private var scrollPosition = 0
    private var scrollOffset = 0f
    private var onChanged: (() -> Unit)? = null

    fun setOnChangedListener(listener: (() -> Unit)?) {
        onChanged = listener
    }

    fun setPages(count: Int) {
        pages = count
        scrollPosition = 0
        scrollOffset = 0f
    }

    fun setScrollState(position: Int, offset: Float) {
        // With one page or fewer, the state is left unchanged and the listener is not called.
        if (pages <= 1) return
        scrollPosition = position
        scrollOffset = offset
        onChanged?.invoke()
    }

    fun setCurrentPage(page: Int) {
        if (pages <= 1) return
        // Only moving off a page, or settling from a partial scroll, notifies the listener.
        // Setting the page the indicator already rests on does not.
        val reposition = !(scrollPosition == page && scrollOffset == 0f)
        scrollPosition = page
        scrollOffset = 0f
        if (reposition) onChanged?.invoke()
    }

    fun getCurrentPage(): Int = scrollPosition


    override fun setPosition(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    override fun draw(canvas: Canvas) {
        if (pages <= 1) return

        val windowSize = minOf(pages, MAX_VISIBLE)
        val windowStart = computeWindowStart()
        val scrolling = pages > MAX_VISIBLE

        val currentPosition = scrollPosition + scrollOffset
        val windowEnd = windowStart + windowSize

        // Include the dots just outside the window so they can fade in/out
        val firstIdx = (windowStart - CENTER_INDEX).toInt().coerceAtLeast(0)
        // Example: windowStart 1.5 with 5 slots gives windowEnd 6.5 and lastIdx 7, while firstIdx
        // is (-0.5).toInt() = 0.
        val lastIdx = (windowEnd + 1f).toInt().coerceAtMost(pages - 1)

        for (i in firstIdx..lastIdx) {
            val windowRelativePos = i.toFloat() - windowStart

            // The transition is 1 for the dot exactly at the current position and falls to 0 one
            // page away. At position 2.3, dot 2 gets 0.7 and dot 3 gets 0.3.
            val transitionAmount = 1f - abs(i - currentPosition )
            val transition = transitionAmount.coerceIn(0f, 1f)

            val size = computeRadius(windowRelativePos, windowSize, scrolling)
            // computeRadius already returns a radius, so the full active size is halved here to
            // match.
            val circleRadius = lerp(size, primarySize / 2, transition)

            if (circleRadius <= 0.5f) continue

            val targetAlpha = computeAlpha(windowRelativePos, windowSize, scrolling)
            val currentAlpha = lerp(targetAlpha.toFloat(), 255f, transition).toInt().coerceIn(0, 255)


            if (currentAlpha <= 0) continue

            // A dot takes the active colour once it is more than halfway toward the current
            // position.
            val paint = if (transition > 0.5f) activePaint else normalPaint
            // Both paints are shared across dots and frames, so the alpha is restored after each
            // circle. This keeps the configured colour's alpha as the base for the next dot.
            val originalAlpha = paint.alpha
            paint.alpha = currentAlpha

            val cx = x + windowRelativePos * spacing
            canvas.drawCircle(cx, y, circleRadius, paint)

            paint.alpha = originalAlpha
        }
    }

    override fun isPressed(event: MotionEvent?): Boolean = false

    override fun measure() {}


    /**
     * The current position is kept in slot CENTER_INDEX and clamped so the window stays within the
     * pages. With 8 pages at 6.4, 6.4 - 2 = 4.4 is clamped to 3.
     */
    private fun computeWindowStart(): Float {
        if (pages <= MAX_VISIBLE) return 0f
        return (scrollPosition + scrollOffset - CENTER_INDEX).coerceIn(
            0f,
            (pages - MAX_VISIBLE).toFloat()
        )
    }

    /**
     * Compute the effective radius for a circle at [windowRelativePos].
     *
     * The returned value is the CIRCLE RADIUS (half of diameter).
     * Callers should not divide the result by 2 again.
     */
    private fun computeRadius(windowRelativePos: Float, windowSize: Int, scrolling: Boolean): Float {
        // Without scrolling, every dot rests at the secondary size and only the transition toward
        // the current dot changes it.
        if (!scrolling) return secondarySize / 2f

        val maxVisibleIdx = (windowSize - 1).toFloat()

        // The diameter is piecewise linear. On the left it is 0 at slot -2, small at -1, mid at 0
        // and secondary at 1; the right edge mirrors this from maxVisibleIdx - 1 to maxVisibleIdx
        // + 2. The right-edge branches are tested before the maxVisibleIdx - 1 branch, so each
        // range reaches the right segment.
        val diameter = when {
            windowRelativePos < -1f ->
                lerp(0f, smallSize, windowRelativePos + 2f)

            windowRelativePos < 0f ->
                lerp(smallSize, midSize, windowRelativePos + 1f)

            windowRelativePos < 1f ->
                lerp(midSize, secondarySize, windowRelativePos)

            windowRelativePos > maxVisibleIdx && windowRelativePos <= maxVisibleIdx + 1f ->
                lerp(midSize, smallSize, windowRelativePos - maxVisibleIdx)

            windowRelativePos > maxVisibleIdx + 1f ->
                lerp(smallSize, 0f, windowRelativePos - maxVisibleIdx - 1f)

            windowRelativePos > maxVisibleIdx - 1f ->
                lerp(secondarySize, midSize, windowRelativePos - (maxVisibleIdx - 1f))

            else -> secondarySize
        }
        return diameter / 2f
    }

    private fun computeAlpha(
        windowRelativePos: Float,
        windowSize: Int,
        scrolling: Boolean
    ): Int {
        if (!scrolling) return 255

        val maxVisibleIdx = (windowSize - 1).toFloat()

        // Alpha uses the same breakpoints as computeRadius, stepping 0, 128, 200 and 255 from the
        // far edge inward.
        val alpha = when {
            windowRelativePos < -1f ->
                lerp(0f, 128f, windowRelativePos + 2f)

            windowRelativePos < 0f ->
                lerp(128f, 200f, windowRelativePos + 1f)

            windowRelativePos < 1f ->
                lerp(200f, 255f, windowRelativePos)

            windowRelativePos > maxVisibleIdx && windowRelativePos <= maxVisibleIdx + 1f ->
                lerp(200f, 128f, windowRelativePos - maxVisibleIdx)

            windowRelativePos > maxVisibleIdx + 1f ->
                lerp(128f, 0f, windowRelativePos - maxVisibleIdx - 1f)

            windowRelativePos > maxVisibleIdx - 1f ->
                lerp(255f, 200f, windowRelativePos - (maxVisibleIdx - 1f))

            else -> 255f
        }
        // The clamp keeps values valid when lerp extrapolates past slot -2 or maxVisibleIdx + 2.
        return alpha.toInt().coerceIn(0, 255)
    }


    /**
     * This is the distance between the first and last visible dot centres and does not include the
     * dot radii. For example, 8 pages with spacing 20 give 4 * 20 = 80.
     */
    fun getWidth(): Float = if (pages <= 1) 0f else (minOf(pages, MAX_VISIBLE) - 1) * spacing


    private fun lerp(start: Float, end: Float, fraction: Float): Float {
        return start + fraction * (end - start)
    }

    companion object {
        private const val MAX_VISIBLE = 5

        /**
         * CENTER_INDEX is the window slot the current page is held in while scrolling. It is also
         * how many dots before the window are still drawn.
         */
        private const val CENTER_INDEX = 2
    }
}
