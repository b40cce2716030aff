/*
 * Draws a buffering line whose width and transparency both come from one repeating animator value
 * between 0 and 1. The animator runs only while the view is both attached and shown: attaching and
 * visibility changes go through updateAnimation, and detaching cancels it. Each animator update
 * stores the fraction and calls invalidate, and onDraw turns the fraction into a rectangle and an
 * alpha.
 */
package org.elvefen.reels.view.components

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

/**
 * Buffering indicator of a reel: a thin line that grows from the centre to both edges while
 * fading out, repeating as long as the view is shown.
 */
class ReelsProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    /**
     * Two density-independent pixels; at density 3 this is 6 pixels.
     */
    private val lineHeight = 2 * resources.displayMetrics.density
    private var fraction = 0f

    /**
     * Runs from 0 to 1 over 800 ms and repeats without end; the decelerate interpolator makes the
     * line spread fast at first, then slowly.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 800
        repeatCount = ValueAnimator.INFINITE
        interpolator = DecelerateInterpolator()
        addUpdateListener {
            fraction = it.animatedValue as Float
            invalidate()
        }
    }

    /**
     * Also called when an ancestor's visibility changes, and isShown checks the whole parent
     * chain.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateAnimation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimation()
    }

    override fun onDetachedFromWindow() {
        // Cancelled before super so no more frames are requested after the view leaves the window.
        animator.cancel()
        super.onDetachedFromWindow()
    }

    private fun updateAnimation() {
        val shown = isAttachedToWindow && isShown
        // The isStarted checks keep repeated calls from restarting a cycle that is already
        // running.
        if (shown && !animator.isStarted) animator.start()
        if (!shown && animator.isStarted) animator.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Example: width 400 and fraction 0.25 give half 50, a rectangle from 150 to 250, and
        // alpha 191; the line sits on the bottom padding edge.
        val centre = width / 2f
        val half = width / 2f * fraction
        val bottom = height - paddingBottom.toFloat()
        paint.alpha = (255 * (1f - fraction)).toInt()
        canvas.drawRect(centre - half, bottom - lineHeight, centre + half, bottom, paint)
    }
}
