package org.elvefen.media.view.components

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader

/**
 * Reusable gradient overlay for dimming content in a vertical region (e.g. text area
 * that sits on top of a thumbnail).
 *
 * Usage — create once, call [update] when bounds change and [draw] when active:
 * ```kotlin
 * private val overlay = GradientOverlay(
 *     direction = GradientOverlay.Direction.BOTTOM_TO_TOP,
 * )
 *
 * overlay.update(width, top, bottom)
 * overlay.draw(canvas)
 * ```
 */
class GradientOverlay(
    private val direction: Direction,
    private val colors: IntArray = DEFAULT_COLORS,
    private val stops: FloatArray = DEFAULT_STOPS,
) {
    enum class Direction { TOP_TO_BOTTOM, BOTTOM_TO_TOP }

    private val paint = Paint()
    private var currentWidth = 0
    private var currentTop = 0f
    private var currentBottom = 0f

    fun update(viewWidth: Int, top: Float, bottom: Float) {
        // Bounds are compared exactly. Unchanged bounds keep the existing shader.
        if (viewWidth == currentWidth && top == currentTop && bottom == currentBottom) return
        currentWidth = viewWidth
        currentTop = top
        currentBottom = bottom

        // Empty or inverted bounds are still recorded, so draw() paints an empty rect with the old
        // shader.
        if (bottom - top <= 0f || viewWidth <= 0) return

        val (y0, y1) = when (direction) {
            // The first color lands at y0: the bottom edge for BOTTOM_TO_TOP, the top edge
            // otherwise.
            Direction.BOTTOM_TO_TOP -> bottom to top
            Direction.TOP_TO_BOTTOM -> top to bottom
        }

        // CLAMP extends the end colors beyond the region. `colors` and `stops` must have the same
        // length.
        paint.shader = LinearGradient(0f, y0, 0f, y1, colors, stops, Shader.TileMode.CLAMP)
    }

    fun draw(canvas: Canvas) {
        // This does nothing until update has built a shader, and nothing after reset.
        if (paint.shader == null) return
        canvas.drawRect(0f, currentTop, currentWidth.toFloat(), currentBottom, paint)
    }

    fun reset() {
        paint.shader = null
        currentWidth = 0
        currentTop = 0f
        currentBottom = 0f
    }

    private companion object {
        val DEFAULT_COLORS = intArrayOf(
            0x4D000000,
            0x26000000,
            0x0D000000,
            0x00000000,
        )
        val DEFAULT_STOPS = floatArrayOf(0f, 0.35f, 0.7f, 1f)
    }
}
