/*
 * A button drawn straight onto a Canvas, with text on a rounded, filled rectangle and an optional
 * outline. The setters and applyStyle only store values in the three paints and the fields.
 * measure turns the current text and text size into a width, a height and a baseline offset.
 * setPosition builds the hit and draw rectangle from those measured sizes, so calls must run in
 * the order measure, then setPosition, then draw or isPressed. After any change to text, size,
 * typeface or padding, measure and setPosition must run again.
 */
package org.elvefen.media.view.components

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.view.MotionEvent

class DrawableButton : DrawableItem {
    
    data class Style(
        val textColor: Int,
        val bgColor: Int,
        val borderColor: Int,
        val borderWidth: Float,
        val cornerRadius: Float,
        val paddingH: Float,
        val paddingV: Float
    )

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
    }
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    private val bounds = RectF()
    private var text: String = ""
    private var cornerRadius = 0f
    private var paddingH = 0f
    private var paddingV = 0f
    private var hasBorder = false

    /**
     * Text size and typeface are not part of Style, so they keep whatever setTextSize and
     * setTypeface last set.
     */
    fun applyStyle(style: Style) {
        setTextColor(style.textColor)
        setBackground(style.bgColor)
        setBorder(style.borderColor, style.borderWidth)
        setCornerRadius(style.cornerRadius)
        setPadding(style.paddingH, style.paddingV)
    }

    private var measuredWidth = 0f
    private var measuredHeight = 0f
    private var textBaselineOffset = 0f

    fun setText(text: String) {
        this.text = text
    }

    fun setTextSize(size: Float) {
        textPaint.textSize = size
    }

    fun setTextColor(color: Int) {
        textPaint.color = color
    }

    fun setTypeface(typeface: Typeface) {
        textPaint.typeface = typeface
    }

    fun setBackground(color: Int) {
        bgPaint.color = color
    }

    fun setCornerRadius(radius: Float) {
        this.cornerRadius = radius
    }

    fun setPadding(horizontal: Float, vertical: Float) {
        this.paddingH = horizontal
        this.paddingV = vertical
    }

    fun setBorder(color: Int, width: Float) {
        borderPaint.color = color
        borderPaint.strokeWidth = width
        // A width of zero or less turns the border off, so draw skips the stroke pass.
        hasBorder = width > 0
    }

    override fun measure() {
        val ascent = textPaint.ascent()
        val descent = textPaint.descent()
        val textWidth = textPaint.measureText(text)
        measuredWidth = textWidth + paddingH * 2
        // Ascent is negative, so descent minus ascent is the full line height; for example, ascent
        // -28 and descent 8 give 36 plus twice paddingV.
        measuredHeight = (descent - ascent) + paddingV * 2
        // With ascent -28 and descent 8, the offset is 10, so the glyphs span from centerY-18 to
        // centerY+18 and sit centered vertically.
        textBaselineOffset = -(ascent + descent) / 2f
    }

    override fun setPosition(x: Float, y: Float) {
        // Before the first measure call both sizes are 0, so the rectangle is empty.
        bounds.set(x, y, x + measuredWidth, y + measuredHeight)
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, bgPaint)
        if (hasBorder) {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint)
        }
        // Because textAlign is CENTER, centerX is the middle of the text rather than its left
        // edge.
        canvas.drawText(
            text,
            bounds.centerX(),
            bounds.centerY() + textBaselineOffset,
            textPaint
        )
    }

    override fun isPressed(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        return bounds.contains(event.x, event.y)
    }

    fun width(): Float = measuredWidth
    fun height(): Float = measuredHeight
}
