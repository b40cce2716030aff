/*
 * Draws a rounded "current / total" page counter pill that hangs below and to the left of a
 * top-right anchor, shows at full opacity and fades out after a delay. setPages sizes the pill
 * from the widest label and refreshes the text. It then shows the pill at once, or, if no anchor
 * has been set, defers the show until setPosition supplies one. show restarts a delayed
 * ValueAnimator whose updates write alpha and request a redraw through InvalidateCallback, and
 * draw scales both paints by that alpha.
 */
package org.elvefen.media.view.carousel

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator

import org.elvefen.media.view.components.DrawableItem

internal class MediaPagerOverlayIndicator : DrawableItem {

    fun interface InvalidateCallback {
        fun onInvalidateNeeded()
    }

    private var anchorX = 0f
    private var anchorY = 0f

    private var paddingH = 0f
    private var paddingV = 0f
    private var cornerRadius = 0f
    private var margin = 0f

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var pages = 0
    private var currentPage = 0
    private var displayText = ""

    private var fixedWidth = 0f
    private var pillHeight = 0f
    private val pillRect = RectF()
    private var textX = 0f
    private var textBaseline = 0f

    private var invalidateCallback: InvalidateCallback? = null
    /**
     * This is set when more than one page arrives before any anchor, and setPosition consumes it.
     */
    private var pendingShow = false

    private var showDelay = DEFAULT_SHOW_DELAY
    private var fadeDuration = DEFAULT_FADE_DURATION

    /**
     * Alpha is an opacity multiplier from 0 to 1; it starts at 0, so nothing shows until show
     * runs.
     */
    private var alpha = 0f


    /**
     * The animator is created on first use. Its duration and delay are applied in show each time,
     * so configure changes take effect on the next show.
     */
    private val fadeOutAnimator by lazy {
        ValueAnimator.ofFloat(1f, 0f).apply {
            interpolator = DecelerateInterpolator()
            addUpdateListener { alpha = it.animatedValue as Float; invalidateCallback?.onInvalidateNeeded(); }
        }
    }

    fun setInvalidateCallback(callback: InvalidateCallback) {
        invalidateCallback = callback
    }

    fun configure(
        textSize: Int,
        bgColor: Int,
        textColor: Int,
        paddingH: Int,
        paddingV: Int,
        cornerRadius: Float,
        margin: Int,
        showDelay: Int = DEFAULT_SHOW_DELAY.toInt(),
        fadeDuration: Int = DEFAULT_FADE_DURATION.toInt()
    ) {
        textPaint.textSize = textSize.toFloat()
        textPaint.typeface = Typeface.DEFAULT

        bgPaint.color = bgColor
        textPaint.color = textColor

        this.paddingH = paddingH.toFloat()
        this.paddingV = paddingV.toFloat()
        this.cornerRadius = cornerRadius
        this.margin = margin.toFloat()
        this.showDelay = showDelay.toLong()
        this.fadeDuration = fadeDuration.toLong()
    }

    // ── State ───────────────────────────────────────────────────────────────────

    fun setPages(count: Int) {
        pages = count
        currentPage = 0
        computeFixedSize()
        updateText()
        if (count > 1) {
            if (hasPosition()) {
                show()
            }else{
                pendingShow = true
            }
        } else {
            pendingShow = false
            hide()
        }
    }

    fun setCurrentPage(page: Int) {
        if (pages <= 1) return
        if (currentPage != page) {
            currentPage = page
            updateText()
        }
    }

    fun show() {
        if (pages <= 1) return
        // The running fade is cancelled before alpha is reset so it cannot overwrite the value.
        // Each call keeps the pill fully visible for another showDelay milliseconds.
        fadeOutAnimator.cancel()
        alpha = 1f
        fadeOutAnimator.duration = fadeDuration
        fadeOutAnimator.startDelay = showDelay
        fadeOutAnimator.start()
        invalidateCallback?.onInvalidateNeeded()
    }


    /**
     * This stops the fade and leaves alpha at whatever value it had reached, and it drops any
     * deferred show.
     */
    fun cancelAnimation() {
        fadeOutAnimator.cancel()
        pendingShow = false
    }


    // ── DrawableItem ────────────────────────────────────────────────────────────

    override fun setPosition(x: Float, y: Float) {
        anchorX = x
        anchorY = y
        if (pages > 1) {
            updateLayout()
            if (pendingShow) {
                pendingShow = false
                show()
            }
        }
    }

    override fun draw(canvas: Canvas) {
        if (pages <= 1 || fixedWidth <= 0f) return
        if (alpha <= 0f) return

        // At full opacity the paints are used as they are, with no alpha scaling.
        if (alpha >= 1f) {
            canvas.drawRoundRect(pillRect, cornerRadius, cornerRadius, bgPaint)
            canvas.drawText(displayText, textX, textBaseline, textPaint)
        } else {
            val bgA = bgPaint.alpha
            val textA = textPaint.alpha
            // Example: a background alpha of 200 at opacity 0.5 draws at 100. Both paint alphas
            // are restored afterwards, so the next frame scales from the originals.
            bgPaint.alpha = (bgA * alpha).toInt()
            textPaint.alpha = (textA * alpha).toInt()

            canvas.drawRoundRect(pillRect, cornerRadius, cornerRadius, bgPaint)
            canvas.drawText(displayText, textX, textBaseline, textPaint)

            bgPaint.alpha = bgA
            textPaint.alpha = textA
        }
    }

    /**
     * The anchor counts as unset while both coordinates are zero or less, so an anchor at (0, 0)
     * also defers showing.
     */
    private fun hasPosition(): Boolean =
        anchorX > 0f || anchorY > 0f

    private fun hide() {
        fadeOutAnimator.cancel()
        alpha = 0f
    }
    override fun isPressed(event: MotionEvent?): Boolean = false
    override fun measure() {}

    // ── Internal ────────────────────────────────────────────────────────────────

    private fun computeFixedSize() {
        if (pages <= 1) {
            fixedWidth = 0f
            pillHeight = 0f
            return
        }
        // Width is measured from "total / total", so the pill stays the same width as the page
        // changes. For example, 12 pages measure "12 / 12".
        val str = "${pages} / ${pages}"
        val textWidth = textPaint.measureText(str)
        fixedWidth = textWidth + paddingH * 2f
        // ascent() is negative, so negating it and adding descent gives the text height before
        // padding.
        pillHeight = -textPaint.ascent() + textPaint.descent() + paddingV * 2f
    }

    private fun updateText() {
        if (pages <= 1) {
            displayText = ""
            return
        }
        displayText = "${currentPage + 1} / $pages"
        // The label width changes with the page number, so the text is re-centred on each update.
        updateLayout()
    }

    private fun updateLayout() {
        if (fixedWidth <= 0f) return

        // Anchor = top-right.  Pill extends downward + leftward.
        val right = anchorX - margin
        val left = right - fixedWidth
        val top = anchorY + margin
        val bottom = top + pillHeight
        pillRect.set(left, top, right, bottom)

        val textWidth = textPaint.measureText(displayText)
        textX = left + (fixedWidth - textWidth) / 2f

        // Baseline aligned with top padding
        textBaseline = top + paddingV - textPaint.ascent()
    }

    companion object {
        private const val DEFAULT_SHOW_DELAY = 2500L
        private const val DEFAULT_FADE_DURATION = 300L
    }
}
