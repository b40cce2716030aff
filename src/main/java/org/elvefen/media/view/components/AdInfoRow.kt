/*
 * Lays out and draws a row made of a circle-backed info icon followed by a text pill, fades and
 * shifts it using caller-supplied animation lambdas, and reports which of the two parts a touch
 * falls on. Calls must run in the order configure, measure, setPosition, then draw or hit tests.
 * configure creates the icon that setPosition uses, and measure fills rowHeight and
 * pillVisualWidth, which positioning, drawing and hit testing all read.
 */
package org.elvefen.media.view.components

import android.graphics.Canvas
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.MotionEvent

/**
 * A self-contained row component that draws an info button and a "Hide" pill.
 */
class AdInfoRow : DrawableItem {

    /**
     * Set by measure to the taller of the two parts; e.g. icon 24 with padding 8 gives a 40
     * button, and line height 20 with pill padding 6 gives a 32 pill, so rowHeight is 40.
     */
    var rowHeight: Int = 0
        private set

    /**
     * Assigned only in configure; setPosition or draw before that throws because the lateinit is
     * unset.
     */
    private lateinit var infoIcon: ViewClickableIcon
    private val hidePill: LineText = LineText()

    private var gap: Int = 0
    private var infoIconSize: Int = 0
    private var infoBgPadding: Int = 0
    private var pillPadding: Int = 0
    private var bgColor: Int = 0

    private var x = 0f
    private var y = 0f
    /**
     * Pill text width plus padding on both sides; it is the span used by rowWidth and hitHide.
     */
    private var pillVisualWidth = 0f

    // Animation providers
    private var progressProvider: (() -> Float)? = null
    /**
     * When either provider is unset, progress counts as 1 (fully shown and touchable) and the
     * vertical offset counts as 0.
     */
    private var offsetYProvider: (() -> Float)? = null

    fun configure(
        infoDrawable: Drawable?,
        infoIconSize: Int,
        infoBgPadding: Int,
        pillDrawable: Drawable?,
        pillIconSize: Int,
        pillIconGap: Int,
        pillPadding: Int,
        pillText: String,
        textSize: Int,
        textFont: Typeface,
        textColor: Int,
        bgColor: Int,
        gap: Int
    ) {
        this.infoIconSize = infoIconSize
        this.infoBgPadding = infoBgPadding
        this.pillPadding = pillPadding
        this.gap = gap
        this.bgColor = bgColor

        infoIcon = ViewClickableIcon(infoDrawable, color = textColor, iconSize = infoIconSize).apply {
            setCircleBackground(bgColor, infoBgPadding)
        }

        hidePill.apply {
            setText(pillText)
            setTextSize(textSize)
            setTextFont(textFont)
            setColor(textColor)
            setStartDrawable(pillDrawable, pillIconSize, pillIconGap)
        }
    }

    /**
     * Both lambdas are invoked on each draw, isPressed and hit test, so the row follows whatever
     * they return at that moment.
     */
    fun setAnimationProvider(progress: () -> Float, offsetY: () -> Float) {
        this.progressProvider = progress
        this.offsetYProvider = offsetY
    }

    override fun measure() {
        hidePill.breakText(Int.MAX_VALUE, "")
        pillVisualWidth = hidePill.getTotalWidth() + (pillPadding * 2)

        val infoBtnHeight = infoIconSize + (infoBgPadding * 2)
        val pillHeight = hidePill.getLineHeight() + (pillPadding * 2)
        rowHeight = maxOf(infoBtnHeight, pillHeight)

        // The background is set here rather than in configure because its corner radius is a third
        // of the measured pill height; a 32 pill gets about 10.67.
        hidePill.setBackground(bgColor, pillHeight / 3f, pillPadding.toFloat())
    }

    override fun setPosition(x: Float, y: Float) {
        this.x = x
        this.y = y

        val infoButtonSize = infoIconSize + (infoBgPadding * 2)
        // Both parts are centred on the row; in the 40/32 example the pill box sits 4 below y.
        val centerY = y + rowHeight / 2f

        infoIcon.setPosition(x + infoBgPadding, centerY - infoIconSize / 2f)

        // The text starts one pillPadding inside the pill box, and its baseline is offset from
        // centerY by half the sum of ascent and descent.
        hidePill.setPosition(
            x + infoButtonSize + gap + pillPadding,
            centerY - (hidePill.getAscent() + hidePill.getDescent()) / 2f
        )
    }

    override fun draw(canvas: Canvas) {
        val progress = progressProvider?.invoke() ?: 1f
        // Zero or negative progress draws nothing.
        if (progress <= 0f) return

        // Progress maps linearly to alpha, e.g. 0.5 gives 127; the clamp covers progress above 1.
        val alpha = (progress * 255f).toInt().coerceIn(0, 255)
        val offsetY = offsetYProvider?.invoke() ?: 0f

        val count = canvas.save()
        // The translate runs before the layer opens, so the layer bounds at x, y move along with
        // the content.
        if (offsetY != 0f) {
            canvas.translate(0f, offsetY)
        }

        // One offscreen layer fades icon and pill together; at full alpha it is skipped.
        if (alpha < 255) {
            canvas.saveLayerAlpha(x, y, x + rowWidth, y + rowHeight, alpha)
        }

        infoIcon.draw(canvas)
        hidePill.draw(canvas)

        // Restoring to the first save count undoes the translate and the optional layer in one
        // step.
        canvas.restoreToCount(count)
    }

    override fun isPressed(event: MotionEvent?): Boolean {
        val progress = progressProvider?.invoke() ?: 1f
        // Touches are ignored until progress reaches 1, so a row that is still fading cannot be
        // tapped.
        if (progress < 1f) return false

        return hitInfo(event) || hitHide(event)
    }

    fun hitInfo(event: MotionEvent?): Boolean {
        if (event == null) return false
        // Drawing was translated by the offset, so the touch is shifted back by it to line up with
        // what is on screen.
        val touchY = event.y - (offsetYProvider?.invoke() ?: 0f)

        val btnSize = infoIconSize + (infoBgPadding * 2)
        val btnTop = y + (rowHeight - btnSize) / 2f

        return x <= event.x && event.x <= x + btnSize &&
                btnTop <= touchY && touchY <= btnTop + btnSize
    }

    fun hitHide(event: MotionEvent?): Boolean {
        if (event == null) return false
        val touchY = event.y - (offsetYProvider?.invoke() ?: 0f)

        val btnSize = infoIconSize + (infoBgPadding * 2)
        val pillHeight = hidePill.getLineHeight() + (pillPadding * 2)

        // The box starts at the pill's outer edge, before pillPadding, and spans pillVisualWidth,
        // so taps on the padding count.
        val pillLeft = x + btnSize + gap
        val pillTop = y + (rowHeight - pillHeight) / 2f
        val pillRight = pillLeft + pillVisualWidth
        val pillBottom = pillTop + pillHeight

        return pillLeft <= event.x && event.x <= pillRight &&
                pillTop <= touchY && touchY <= pillBottom
    }

    /**
     * Meaningful only after measure, since pillVisualWidth is 0 until then; draw uses it as the
     * fade layer's width.
     */
    val rowWidth: Float
        get() = infoIconSize + (infoBgPadding * 2) + gap + pillVisualWidth
}
