/*
 * Draws one line of text on a Canvas, with an optional rounded background, an icon before and
 * after the text, a shadow, and truncation with a tail string. Settings are stored in fields, and
 * breakText turns the current source string into the drawn string and its measured width. The draw
 * and isPressed methods read that width, so breakText must run after setText and before either of
 * them. The ascent and descent cached by setTextSize fix the line's vertical extent for drawing
 * and hit tests.
 */
package org.elvefen.media.view.components

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.view.MotionEvent

class LineText : DrawableItem {

    companion object {
        private const val DEFAULT_SHADOW_RADIUS = 5f
        private const val DEFAULT_SHADOW_DX = 2f
        private const val DEFAULT_SHADOW_DY = 2f
    }

    constructor()
    /**
     * Only this constructor adds the default black shadow; the no-argument one leaves the paint
     * without a shadow.
     */
    constructor(align: Paint.Align) : this() {
        textPaint.textAlign = align
        textPaint.setShadowLayer(
            DEFAULT_SHADOW_RADIUS, DEFAULT_SHADOW_DX, DEFAULT_SHADOW_DY,
            Color.BLACK
        )
    }

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var textSize = 0
    private var cachedAscent = 0f
    private var cachedDescent = 0f
    private var x = 0f
    private var y = 0f
    private var touchPaddingV = 0

    private var startDrawable: Drawable? = null
    private var startDrawableSize = 0
    private var startDrawableGap = 0
    private val startDrawableBounds = Rect()

    private var endDrawable: Drawable? = null
    private var endDrawableSize = 0
    private var endDrawableGap = 0

    private val drawableBounds = Rect()

    private var bgPaint: Paint? = null
    private var bgCornerRadius = 0f
    private var bgPadding = 0f
    private val bgRect = RectF()

    private val widthBuf = FloatArray(1)

    private var source: String? = null
    private var trimmed: String? = null
    var width = 0f
        private set

    fun setTouchPaddingV(p: Int) { touchPaddingV = p }
    fun setColor(color: Int) { textPaint.color = color }
    /**
     * The ascent and descent are read using whatever typeface is set at this moment, and later
     * setTextFont calls do not refresh them. Ascent is negative because it lies above the
     * baseline.
     */
    fun setTextSize(sp: Int) {
        textSize = sp
        textPaint.textSize = sp.toFloat()
        cachedAscent = textPaint.ascent()
        cachedDescent = textPaint.descent()
    }
    fun setTextFont(font: Typeface) { textPaint.typeface = font }
    fun setGravity(gravity: Paint.Align) { textPaint.textAlign = gravity }
    fun setShadowLayer(radius: Float, dx: Float, dy: Float, color: Int) {
        textPaint.setShadowLayer(radius, dx, dy, color)
    }

    fun setBackground(color: Int, cornerRadius: Float, padding: Float) {
        if (bgPaint == null) {
            bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.style = Paint.Style.FILL }
        }
        bgPaint!!.color = color
        bgCornerRadius = cornerRadius
        bgPadding = padding
    }

    /**
     * Copies the text into both fields but leaves width unchanged, so the old width stays in use
     * until breakText runs.
     */
    fun setText(text: CharSequence?) {
        source = text?.toString()
        trimmed = source
    }

    fun setStartDrawable(drawable: Drawable?, sizePx: Int, gapPx: Int = 0) {
        startDrawable = drawable
        startDrawableSize = sizePx
        startDrawableGap = gapPx
    }

    fun setEndDrawable(drawable: Drawable?, sizePx: Int, gapPx: Int = 0) {
        endDrawable = drawable
        endDrawableSize = sizePx
        endDrawableGap = gapPx
    }

    /**
     * A drawable reserves its size plus its gap only when it is set; a null drawable reserves
     * nothing, whatever size was passed.
     */
    private fun startReservedWidth(): Int =
        if (startDrawable != null) startDrawableSize + startDrawableGap else 0

    private fun endReservedWidth(): Int =
        if (endDrawable != null) endDrawableSize + endDrawableGap else 0

    /**
     * Returns how far the block sits left of x for the current alignment. For example, a width of
     * 100 gives 50 for CENTER, 100 for RIGHT and 0 for LEFT.
     */
    private fun alignShift(): Float = when (textPaint.textAlign) {
        Paint.Align.CENTER -> width / 2f
        Paint.Align.RIGHT -> width
        else -> 0f
    }

    override fun setPosition(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    override fun measure() {}

    override fun draw(canvas: Canvas) {
        // Nothing is drawn until breakText has left a non-null trimmed string. The layers are
        // painted in order, so the background lies under the icons and the text.
        val t = trimmed ?: return
        val textX = x + startReservedWidth()
        val shift = alignShift()
        val top = y + cachedAscent

        bgPaint?.let { bg ->
            bgRect.set(x - shift - bgPadding, top - bgPadding, textX - shift + width + bgPadding, y + cachedDescent + bgPadding)
            canvas.drawRoundRect(bgRect, bgCornerRadius, bgCornerRadius, bg)
        }

        startDrawable?.let { d ->
            val left = (x - shift).toInt()
            // Centres the icon on the line's height. For example, ascent -30, descent 8 and size
            // 24 give a top of y - 30 + (38 - 24) / 2, which is y - 23.
            val drawableTop = (top + (cachedDescent - cachedAscent - startDrawableSize) / 2f).toInt()
            startDrawableBounds.set(
                left, drawableTop,
                left + startDrawableSize, drawableTop + startDrawableSize
            )
            d.bounds = startDrawableBounds
            d.draw(canvas)
        }

        canvas.drawText(t, textX, y, textPaint)

        endDrawable?.let { d ->
            val left = (textX - shift + width + endDrawableGap).toInt()
            val drawableTop = (top + (cachedDescent - cachedAscent - endDrawableSize) / 2f).toInt()
            drawableBounds.set(
                left, drawableTop,
                left + endDrawableSize, drawableTop + endDrawableSize
            )
            d.bounds = drawableBounds
            d.draw(canvas)
        }
    }

    /**
     * Hit test over the background-free block: from x minus the align shift, across both reserved
     * widths and the text width, and from ascent to descent widened by touchPaddingV on each side.
     */
    override fun isPressed(motionEvent: MotionEvent?): Boolean {
        if (motionEvent == null) return false
        if (trimmed == null) return false

        val tapTop = y + cachedAscent
        val tapBottom = y + cachedDescent
        val tapLeft = x - alignShift()
        val tapWidth = tapLeft + startReservedWidth() + width + endReservedWidth()

        return motionEvent.x in tapLeft..tapWidth &&
            motionEvent.y >= (tapTop - touchPaddingV) &&
            motionEvent.y <= (tapBottom + touchPaddingV)
    }

    /**
     * A null or empty source clears trimmed and sets width to 0, which makes draw skip and
     * isNotEmpty return false.
     */
    fun breakText(charMaxWidth: Int, finishText: String) {
        val src = source
        if (src.isNullOrEmpty()) {
            trimmed = null
            width = 0f
            return
        }

        // The clamp keeps the text budget non-negative when the icons alone are wider than
        // charMaxWidth.
        val textMaxWidth = (charMaxWidth - (startReservedWidth() + endReservedWidth()))
            .coerceAtLeast(0)

        val fullWidth = textPaint.measureText(src)
        if (fullWidth <= textMaxWidth) {
            trimmed = src
            width = fullWidth
            return
        }

        // Cut the text so that it fits together with the appended tail
        val tailWidth = textPaint.measureText(finishText)
        val fittingWidth = (textMaxWidth - tailWidth).coerceAtLeast(0f)
        // Counts the characters from the start that fit within fittingWidth and writes their width
        // into widthBuf[0]. For example, a budget of 168 and a tail of width 12 leave 156 for the
        // cut text.
        val measured = textPaint.breakText(src, true, fittingWidth, widthBuf)
        trimmed = src.substring(0, measured) + finishText
        width = tailWidth + widthBuf[0]
    }

    fun getText(): String = source ?: ""
    fun getTotalWidth(): Float = startReservedWidth() + width + endReservedWidth()
    fun getAscent(): Float = cachedAscent
    fun getDescent(): Float = cachedDescent
    /**
     * The line height is truncated toward zero, so 38.7 becomes 38.
     */
    fun getLineHeight(): Int = (cachedDescent - cachedAscent).toInt()
    fun getBgPaddingV(): Float = bgPadding
    fun isNotEmpty(): Boolean = !trimmed.isNullOrEmpty()
}
