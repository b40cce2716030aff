/*
 * Lays out, hit-tests and draws a one-row footer whose contents change with the current mode.
 * `configure` must run first to store the metrics, icons and paints. One of `setReply`,
 * `setLocked` or `setAuthor` then picks the mode and sets the shared label's text and colour.
 * `layout` turns the view width and footer top into icon positions, the pill or label rectangle
 * and a truncated label. `draw` and `hitTest` read only those stored positions, so `layout` has to
 * run again after any mode or text change.
 */
package org.elvefen.stories_v2.view.components

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.MotionEvent

import androidx.core.graphics.withTranslation

import org.elvefen.media.view.components.LineText
import org.elvefen.media.view.components.ViewClickableIcon

/**
 * Bottom bar of the story viewer. Three display modes share one strip:
 * - **REPLY** – reply pill (hint left-aligned) + heart & send buttons;
 * - **LOCKED** – centred pill (lock + reason) for users who can't reply;
 * - **AUTHOR** – the author's own story: a tappable info label that reports
 *   [Action.VIEWS], plus share and delete buttons.
 *
 * Positions and hit-testing live here.
 */
class StoryFooterComponent {

    /**
     * `hitTest` returns these: REPLY, REACT and SEND come from reply mode, while SHARE, DELETE and
     * VIEWS come from author mode.
     */
    enum class Action { REPLY, REACT, SEND, SHARE, DELETE, VIEWS }

    enum class Mode { REPLY, LOCKED, AUTHOR }

    /**
     * Decides which branch `layout`, `hitTest` and `draw` take, and starts as REPLY until a setter
     * changes it.
     */
    private var mode = Mode.REPLY

    private var sidePadding = 0f
    private var gap = 0f
    private var pillHeight = 0f
    private var pillRadius = 0f
    private var iconSize = 0
    /**
     * Horizontal space reserved per icon: the icon plus one gap on each side, e.g. iconSize 48 and
     * gap 8 give 64.
     */
    private var iconSlot = 0f
    private var lockSize = 0

    private val label = LineText(Paint.Align.LEFT)
    private val pillFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pillStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Shared by REPLY and LOCKED as the drawn background and, in REPLY, the reply tap area; AUTHOR
     * never updates it.
     */
    private val pill = RectF()
    /**
     * Used only as the VIEWS tap target in author mode and never drawn.
     */
    private val authorLabelRect = RectF()

    private var heart: ViewClickableIcon? = null
    private var send: ViewClickableIcon? = null
    private var share: ViewClickableIcon? = null
    private var delete: ViewClickableIcon? = null
    private var lock: Drawable? = null
    /**
     * Integer top-left of the lock drawable, computed only by the LOCKED branch of `layout`.
     */
    private var lockLeft = 0
    private var lockTop = 0

    fun configure(
        sidePadding: Float,
        gap: Float,
        pillHeight: Float,
        iconSize: Int,
        lockSize: Int,
        textSize: Int,
        strokeWidth: Float,
        heart: ViewClickableIcon?,
        send: ViewClickableIcon?,
        share: ViewClickableIcon?,
        delete: ViewClickableIcon?,
        lock: Drawable?,
    ) {
        this.sidePadding = sidePadding
        this.gap = gap
        this.pillHeight = pillHeight
        // Half the height, so the rounded rectangle has fully round ends.
        this.pillRadius = pillHeight / 2f
        this.iconSize = iconSize
        this.iconSlot = iconSize + gap * 2f
        this.lockSize = lockSize
        this.heart = heart
        this.send = send
        this.share = share
        this.delete = delete
        // `mutate` keeps the tint and bounds from reaching other users of the same drawable state;
        // bounds sit at the origin because `draw` translates the canvas to lockLeft and lockTop.
        this.lock = lock?.mutate()?.apply {
            setTint(MUTED)
            setBounds(0, 0, lockSize, lockSize)
        }
        label.setTextSize(textSize)
        pillStroke.strokeWidth = strokeWidth
    }

    fun setReply(hint: CharSequence) = setLabel(Mode.REPLY, hint, TEXT)

    fun setLocked(reason: CharSequence) = setLabel(Mode.LOCKED, reason, MUTED)

    fun setAuthor(info: CharSequence) = setLabel(Mode.AUTHOR, info, WHITE)

    /**
     * Does not recompute positions, so a new text keeps the old truncation until `layout` is
     * called.
     */
    private fun setLabel(mode: Mode, text: CharSequence, color: Int) {
        this.mode = mode
        label.setColor(color)
        label.setText(text)
    }

    /** [footerTop] = the footer strip's top edge in view coordinates. */
    fun layout(viewWidth: Int, footerTop: Float) {
        // `cy` is the pill's vertical centre, one gap below the strip top; textY offsets the
        // baseline by the average of ascent and descent so the text centres on cy.
        val cy = footerTop + gap + pillHeight / 2f
        val textY = cy - (label.getAscent() + label.getDescent()) / 2f

        when (mode) {
            Mode.REPLY -> {
                // Icons are placed right to left. With viewWidth 1080, sidePadding 16, iconSlot 64
                // and gap 8: send centre 1032, heart centre 1032 − 72 = 960, pill right edge 960 −
                // 32 − 8 = 920.
                var x = viewWidth - sidePadding - iconSlot / 2f // send
                place(send, x, cy)
                x = x - iconSlot - gap
                place(heart, x, cy)

                val left = x - iconSlot / 2f - gap
                pill[sidePadding, footerTop + gap, left] = footerTop + gap + pillHeight
                // The label is inset by sidePadding on both sides of the pill, so its width is the
                // pill width minus twice that padding.
                label.breakText((pill.width() - sidePadding * 2).toInt(), ELLIPSIS)
                label.setPosition(pill.left + sidePadding, textY)
            }

            Mode.AUTHOR -> {
                var x = viewWidth - sidePadding - iconSlot / 2f // delete
                place(delete, x, cy)
                x = x - iconSlot - gap
                place(share, x, cy)

                val left = x - iconSlot / 2f - gap
                // No pill here: the label runs from sidePadding to the left edge of the share
                // slot.
                label.breakText((left - sidePadding).toInt(), ELLIPSIS)
                label.setPosition(sidePadding, textY)
                authorLabelRect[sidePadding, footerTop + gap, left] = footerTop + gap + pillHeight
            }

            Mode.LOCKED -> {
                pill[sidePadding, footerTop + gap, viewWidth - sidePadding] = footerTop + gap + pillHeight
                // Space for the lock and a gap is reserved first; the lock plus label is then
                // centred as one block across the full view width.
                label.breakText((pill.width() - sidePadding * 2 - lockSize - gap).toInt(), ELLIPSIS)
                val contentWidth = lockSize + gap + label.width
                val contentLeft = (viewWidth - contentWidth) / 2f
                lockLeft = contentLeft.toInt()
                lockTop = (cy - lockSize / 2f).toInt()
                label.setPosition(contentLeft + lockSize + gap, textY)
            }
        }
    }

    private fun place(icon: ViewClickableIcon?, cx: Float, cy: Float) {
        // Converts the centre point into the icon's top-left corner.
        icon?.setPosition(cx - iconSize / 2f, cy - iconSize / 2f)
    }

    /**
     * Icons are tested before the rectangle, so an icon wins any overlap; LOCKED mode ignores all
     * touches.
     */
    fun hitTest(event: MotionEvent): Action? = when (mode) {
        Mode.REPLY -> when {
            heart?.isPressed(event) == true -> Action.REACT
            send?.isPressed(event) == true -> Action.SEND
            pill.contains(event.x, event.y) -> Action.REPLY
            else -> null
        }

        Mode.AUTHOR -> when {
            share?.isPressed(event) == true -> Action.SHARE
            delete?.isPressed(event) == true -> Action.DELETE
            authorLabelRect.contains(event.x, event.y) -> Action.VIEWS
            else -> null
        }

        Mode.LOCKED -> null
    }

    /**
     * Flips the like button. Returns the new state (false when there is no
     * heart icon).
     */
    fun toggleLike(): Boolean {
        // Flips the state through the one-argument `setChecked`; `setLiked` instead passes an
        // explicit animate flag.
        val icon = heart ?: return false
        val liked = !icon.isChecked()
        icon.setChecked(liked)
        return liked
    }

    fun setLiked(liked: Boolean, animate: Boolean) {
        heart?.setChecked(liked, animate)
    }

    fun isLiked(): Boolean = heart?.isChecked() == true

    /**
     * Uses the positions from the last `layout`; AUTHOR draws no pill, only the label and its two
     * icons.
     */
    fun draw(canvas: Canvas) {
        when (mode) {
            Mode.REPLY -> {
                drawPill(canvas, REPLY_FILL, REPLY_STROKE)
                label.draw(canvas)
                heart?.draw(canvas)
                send?.draw(canvas)
            }

            Mode.AUTHOR -> {
                label.draw(canvas)
                share?.draw(canvas)
                delete?.draw(canvas)
            }

            Mode.LOCKED -> {
                drawPill(canvas, LOCKED_FILL, LOCKED_STROKE)
                lock?.let { drawable ->
                    canvas.withTranslation(lockLeft.toFloat(), lockTop.toFloat()) {
                        drawable.draw(this)
                    }
                }
                label.draw(canvas)
            }
        }
    }

    /**
     * The fill is drawn before the stroke so the outline sits on top; both paints are recoloured
     * on each call.
     */
    private fun drawPill(canvas: Canvas, fill: Int, stroke: Int) {
        pillFill.color = fill
        pillStroke.color = stroke
        canvas.drawRoundRect(pill, pillRadius, pillRadius, pillFill)
        canvas.drawRoundRect(pill, pillRadius, pillRadius, pillStroke)
    }

    private companion object {
        const val REPLY_FILL = 0x14FFFFFF
        const val REPLY_STROKE = 0x29FFFFFF
        const val LOCKED_FILL = 0x0DFFFFFF
        const val LOCKED_STROKE = 0x1AFFFFFF
        const val TEXT = 0xB8FFFFFF.toInt()
        const val MUTED = 0x80FFFFFF.toInt()
        const val WHITE = 0xFFFFFFFF.toInt()

        /**
         * Suffix passed to `breakText` when the label is cut to fit.
         */
        const val ELLIPSIS = "…"
    }
}
