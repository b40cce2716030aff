/*
 * Draws a track and a filled part whose width is progress times the space between the paddings.
 * Playback pushes values in through setProgress, and touches set progress directly. While a drag
 * is active, playback updates are ignored and the bar is drawn thicker. The seek listener is
 * called once, when the finger lifts, with the final fraction.
 */
package org.elvefen.reels.view.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Thin playback bar at the bottom of a reel. Progress is a 0..1 fraction of the video; dragging
 * along the bar reports the touched fraction through [setOnSeekChanged], and the bar thickens
 * while it is dragged.
 */
class ReelsSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    /**
     * White at an alpha of 77 out of 255, about 30 percent, so the unplayed part stays faint.
     */
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(77, 255, 255, 255) }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val thinHeight = 2 * density
    /**
     * The drag height is three times the normal 2 dp height.
     */
    private val thickHeight = 6 * density

    private var progress = 0f
    private var dragging = false
    private var onSeekChanged: ((Float) -> Unit)? = null

    fun setOnSeekChanged(listener: (Float) -> Unit) {
        onSeekChanged = listener
    }

    /**
     * Ignored while the user drags, so playback updates don't pull the bar from under the finger.
     */
    fun setProgress(value: Float) {
        if (dragging) return
        // Out-of-range values are clamped, so 1.3 is drawn as a full bar and -0.2 as an empty one.
        progress = value.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val barHeight = if (dragging) thickHeight else thinHeight
        val bottom = height - paddingBottom.toFloat()
        val top = bottom - barHeight
        val left = paddingLeft.toFloat()
        val right = width - paddingRight.toFloat()
        // Both rectangles share the current height and use half of it as the corner radius, which
        // gives round ends.
        val radius = barHeight / 2
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, trackPaint)
        // Example: with 300 usable pixels and progress 0.5, the filled part ends 150 pixels after
        // the left padding.
        canvas.drawRoundRect(left, top, left + (right - left) * progress, bottom, radius, radius, progressPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                // Stops the parent from taking over the gesture, so a horizontal drag stays with
                // the bar.
                parent?.requestDisallowInterceptTouchEvent(true)
                moveTo(event.x)
            }
            MotionEvent.ACTION_MOVE -> moveTo(event.x)
            MotionEvent.ACTION_UP -> {
                moveTo(event.x)
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
                // The only place the listener is called, with the clamped fraction where the
                // finger lifted.
                onSeekChanged?.invoke(progress)
                invalidate()
            }
            // A cancelled drag reports no seek; progress keeps the last dragged value until the
            // next setProgress.
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
            }
        }
        // Every event is consumed, so the move and up events of the same gesture also come here.
        return true
    }

    private fun moveTo(x: Float) {
        // Clamped to at least 1 so a view narrower than its padding does not divide by zero.
        // Example: width 320 with 10 pixels of padding on each side gives 300, and x 160 gives
        // 0.5.
        val usable = (width - paddingLeft - paddingRight).coerceAtLeast(1)
        progress = ((x - paddingLeft) / usable).coerceIn(0f, 1f)
        invalidate()
    }
}
