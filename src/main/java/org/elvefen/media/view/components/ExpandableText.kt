/*
 * Draws a styled text block onto a Canvas, cut to a line limit with a colored suffix, and animates
 * between the short and full heights when tapped. setText builds the spannable and drops cached
 * layouts. breakText(width) then builds a full StaticLayout and a collapsed one, cached per width;
 * getHeight, draw and the hit tests read them, so breakText must run after each setText and before
 * drawing. expandFraction drives the animated clip height, and scrollOffset shifts the full layout
 * when its height is capped. Touch input arrives as down, move and up calls and becomes a scroll,
 * a link click or an expand toggle. Redraws, layout passes and state changes go out through the
 * callback.
 */
package org.elvefen.media.view.components

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.view.MotionEvent

import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import kotlin.math.abs

import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.base.ui.components.URLSpanNoUnderline
import org.elvefen.base.ui.components.browser.Browser

/**
 * The callback is the only way this item asks its host for a redraw or layout pass, so the host
 * must forward the touch calls and honour those requests.
 */
class ExpandableText(
    private val callback: ExpandableTextLinkCallback,
) : DrawableItem {

    /**
     * With DOWN the anchor y is the top edge of the block; with UP it is the bottom edge and the
     * text occupies y - height up to y.
     */
    enum class ExpandDirection { DOWN, UP }

    // ── Layout engine ────────────────────────────────────────────────────────

    private val textPaint        = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The spannable built by setText; null means there is nothing to lay out or draw.
     */
    private var source:          SpannableStringBuilder? = null
    /**
     * Holds every line at lastLayoutWidth; its height is the expanded target and decides
     * expandability and scrolling.
     */
    private var fullLayout:      StaticLayout?  = null
    /**
     * This is the same object as fullLayout when the text fits the limit; otherwise it is a
     * separate layout ending in moreText.
     */
    private var collapsedLayout: StaticLayout?  = null
    /**
     * Cache key for breakText and also the clip and hit-test width; resetting it to 0 forces the
     * next breakText to rebuild.
     */
    private var lastLayoutWidth  = 0
    private var rawInput:   String? = null

    // ── Configuration ────────────────────────────────────────────────────────

    private var moreText          = "..."
    /**
     * One span instance, recreated by configure, attached to each truncated copy the collapsed
     * builders make.
     */
    private var moreSpan          = ForegroundColorSpan(Color.GRAY)
    private var moreColor         = Color.GRAY
    /**
     * A value of 0 or below disables truncation entirely in breakText.
     */
    private var maxCollapsedLines = 3
    /** Color applied to the whole text body. */
    private var textColor         = Color.BLACK
    /** Direction the text block grows when expanding. */
    private var expandDirection   = ExpandDirection.DOWN

    // ── Runtime state ────────────────────────────────────────────────────────

    /** 0f = fully collapsed ↔ 1f = fully expanded */
    private var expandFraction   = 0f
    /**
     * The target state, flipped as soon as a toggle starts, while expandFraction lags behind
     * during the animation.
     */
    private var expanded         = false
    /**
     * Recomputed only in breakText, and true only when the full layout has more lines than
     * maxCollapsedLines.
     */
    private var expandable       = false
    private var animator: ValueAnimator? = null

    // ── Geometry ─────────────────────────────────────────────────────────────

    private var x = 0f
    /**
     * Anchor point whose meaning follows expandDirection, as set by setPosition.
     */
    private var y = 0f

    /**
     * Maximum visible height of the expanded text block in pixels.
     * When > 0, the text becomes scrollable once the full content exceeds it
     * and [wantsExclusiveTouch] returns true while expanded. When 0, the full
     * text is shown with no scrolling.
     */
    private var maxVisibleHeight = 0

    /** Current vertical scroll offset inside the expanded text block. */
    private var scrollOffset = 0f

    // ── Touch state ──────────────────────────────────────────────────────────

    private var pressedSpan: ClickableSpan? = null

    /** Minimum pixel distance to distinguish a scroll gesture from a tap. */
    private var touchSlop = 0

    /**
     * Set once a move passes touchSlop; the following up event then ends the scroll and does
     * nothing else.
     */
    private var isScrolling   = false
    private var lastTouchY    = 0f
    private var initialTouchY = 0f

    // ── Color configuration ──────────────────────────────────────────────────

    fun configure(
        textSize:          Float,
        textColor:         Int,
        linkColor:         Int,
        moreText:          String,
        moreColor:         Int,
        maxCollapsedLines: Int,
        typeFace: Typeface,
    ) {
        // textColor is baked into a span inside setText, so a new color only shows on text set
        // afterwards.
        this.textColor         = textColor
        this.moreText          = moreText
        this.moreColor         = moreColor
        this.moreSpan          = ForegroundColorSpan(moreColor)
        this.maxCollapsedLines = maxCollapsedLines

        // Cached layouts are not rebuilt here; breakText at an unchanged width returns early until
        // setText clears the cache.
        textPaint.textSize  = textSize
        textPaint.color     = textColor
        textPaint.linkColor = linkColor
        textPaint.typeface = typeFace
    }

    // ── Text input ───────────────────────────────────────────────────────────

    /** The most-recently set raw (unstyled) text, or null when empty. */
    fun rawText(): String? = rawInput

    /**
     * Sets the text to display. The raw input is stored internally and
     * accessible via [rawText]. Linkification is applied unless
     * [applyLinkify] is false.
     */
    fun setText(text: String?, applyLinkify: Boolean = true) {
        // Stored before the blank check, so rawText returns a whitespace-only string even though
        // nothing is shown.
        rawInput = text
        if (text.isNullOrBlank()) {
            clear()
            return
        }
        // Any failure of the sanitizer falls back to the unmodified input.
        val safeText = try {
            AndroidUtilities.getSafeString(text)
        } catch (_: Throwable) {
            text
        }
        val sb = SpannableStringBuilder(safeText)
        // The whole-text color span is added before linkification so link spans are layered over
        // it.
        sb.setSpan(
            ForegroundColorSpan(textColor),
            0,
            sb.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        source = sb

        if (applyLinkify) Browser.addLinks(false, sb, false, false, false)

        // Drops layouts and expansion state; expandable keeps its old value until breakText
        // recomputes it, while getHeight returns 0 because no layout exists.
        cancelAnimation()
        fullLayout      = null
        collapsedLayout = null
        lastLayoutWidth = 0
        expanded        = false
        expandFraction  = 0f
        scrollOffset    = 0f
        pressedSpan     = null
    }

    val isNotEmpty: Boolean get() = source != null

    private fun clear() {
        cancelAnimation()
        source          = null
        fullLayout      = null
        collapsedLayout = null
        lastLayoutWidth = 0
        expandable      = false
        expanded        = false
        expandFraction  = 0f
        scrollOffset    = 0f
        pressedSpan     = null
    }

    // ── Layout ───────────────────────────────────────────────────────────────

    fun setExpandDirection(direction: ExpandDirection) {
        expandDirection = direction
    }

    fun setTouchSlop(slop: Int) {
        touchSlop = slop
    }

    fun setMaxVisibleHeight(height: Int) {
        maxVisibleHeight = height
    }

    /**
     * Builds the internal [StaticLayout]s for the given [width].
     * Skips recomputation when [width] hasn't changed.
     *
     * The full layout is always built. When the text fits within the
     * collapsed line limit (or there is no limit), the collapsed layout is
     * the full layout; otherwise a truncated layout with the "more" suffix
     * is built.
     */
    fun breakText(width: Int) {
        val src = source ?: return
        if (width <= 0) return
        // Without a line limit a single layout serves both states and the text can never expand.
        if (maxCollapsedLines <= 0) {
            if (width == lastLayoutWidth && fullLayout != null) return
            lastLayoutWidth = width
            val layout = buildLayout(src, width)
            fullLayout = layout
            collapsedLayout = layout
            expandable = false
            return
        }

        if (width == lastLayoutWidth && fullLayout != null) return
        lastLayoutWidth = width

        // Always build full layout to know total height and detect expandability
        val full = buildLayout(src, width)
        fullLayout      = full
        // For example, five laid-out lines with a limit of 3 make the text expandable.
        expandable      = full.lineCount > maxCollapsedLines
        collapsedLayout = if (expandable) buildCollapsedLayout(src, width) else full
    }

    /**
     * Reads fullLayout, so breakText must assign it before calling this.
     */
    private fun buildCollapsedLayout(src: SpannableStringBuilder, width: Int): StaticLayout {
        val full = fullLayout!!
        // getLineEnd(maxCollapsedLines - 1) is the offset just past the last allowed line, e.g.
        // past line index 2 for a limit of 3.
        val lineEnd = full.getLineEnd(maxCollapsedLines - 1).coerceAtMost(src.length)
        val sb = SpannableStringBuilder(src, 0, lineEnd)
        trimTrailingWhitespace(sb)
        appendMoreSuffix(sb)

        val layout = buildLayout(sb, width)
        // Appending the suffix can wrap onto an extra line; when it does not, this first attempt
        // is kept.
        if (layout.lineCount <= maxCollapsedLines) return layout

        // The suffix pushed the text past the line limit: trim the last
        // visible line so that it fits together with the suffix.
        return buildTrimmedLayout(src, full, lineEnd, width)
    }

    /**
     * Cuts the last allowed line so that it and the suffix share one line. With width 300 and a
     * suffix measuring 20 px, breakText counts how many characters of that line fit in 280 px.
     */
    private fun buildTrimmedLayout(
        src: SpannableStringBuilder,
        full: StaticLayout,
        lineEnd: Int,
        width: Int,
    ): StaticLayout {
        val lineStart = full.getLineStart(maxCollapsedLines - 1)
        val visibleSegment = src.subSequence(lineStart, lineEnd).toString()
        val availableWidth = (width - textPaint.measureText(moreText)).coerceAtLeast(0f)
        var fit = textPaint.breakText(visibleSegment, true, availableWidth, null)
        // breakText returns a count within the segment, so lineStart turns it back into an offset
        // in src.
        fit = (lineStart + fit).coerceAtMost(src.length)

        val sb = SpannableStringBuilder(src, 0, fit)
        trimTrailingWhitespace(sb)
        appendMoreSuffix(sb)
        // The maxLines cap stops any remaining overflow on API 23 and above; the older constructor
        // path ignores it.
        return buildLayout(sb, width, maxCollapsedLines)
    }

    @SuppressLint("NewApi")
    private fun buildLayout(text: CharSequence, width: Int, maxLines: Int = Int.MAX_VALUE): StaticLayout {
        return if (Build.VERSION.SDK_INT >= 23) {
            StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0f, 1f)
                .setIncludePad(false)
                .setMaxLines(maxLines)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                .build()
        } else {
            @Suppress("DEPRECATION")
            StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        }
    }

    private fun trimTrailingWhitespace(sb: SpannableStringBuilder) {
        // Removes spaces and newlines left at the cut so the suffix follows the last visible
        // character directly.
        while (sb.isNotEmpty() && sb[sb.length - 1].isWhitespace()) {
            sb.delete(sb.length - 1, sb.length)
        }
    }

    private fun appendMoreSuffix(sb: SpannableStringBuilder) {
        val suffixStart = sb.length
        sb.append(moreText)
        sb.setSpan(moreSpan, suffixStart, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // ── Measurements ─────────────────────────────────────────────────────────

    override fun measure() {}

    /** Returns the height of the collapsed (default) state. */
    fun getCollapsedHeight(): Int = collapsedLayout?.height ?: 0

    /**
     * Returns the currently visible text height, accounting for expand animation progress.
     * For expandable text, respects [maxVisibleHeight] by capping the expanded height
     * so the text becomes scrollable when the full content exceeds the limit.
     */
    fun getHeight(): Int {
        // Interpolates between collapsed and target heights. For example, collapsed 60, full 400
        // and maxVisibleHeight 200 give a target of 200, so at fraction 0.5 the height is 60 + 140
        // × 0.5 = 130.
        val collapsed = collapsedLayout ?: return 0
        if (!expandable) return collapsed.height
        val full = fullLayout ?: return collapsed.height
        val fullH = full.height
        val targetH = if (maxVisibleHeight > 0) minOf(fullH, maxVisibleHeight) else fullH
        return lerp(collapsed.height, targetH, expandFraction)
    }

    // ── DrawableItem ─────────────────────────────────────────────────────────

    override fun setPosition(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    /**
     * The layout is drawn whole, and clipping to the animated height produces the reveal effect.
     */
    override fun draw(canvas: Canvas) {
        val layout  = currentLayout() ?: return
        val visibleH = getHeight()
        if (visibleH <= 0) return
        canvas.save()
        if (expandDirection == ExpandDirection.DOWN) {
            // DOWN clips downward from y and shifts content up by scrollOffset.
            canvas.clipRect(x, y, x + lastLayoutWidth, y + visibleH)
            canvas.translate(x, y - scrollOffset)
        } else {
            // UP keeps the bottom edge at y, so the layout's top moves to y - visibleH as the
            // height grows.
            canvas.clipRect(x, y - visibleH, x + lastLayoutWidth, y)
            canvas.translate(x, y - visibleH - scrollOffset)
        }
        layout.draw(canvas)
        canvas.restore()
    }

    override fun isPressed(motionEvent: MotionEvent?): Boolean =
        motionEvent?.let { isInside(it.x, it.y) } ?: false

    /**
     * While expanding, expanded is true and the full layout is revealed. During collapse expanded
     * is already false, so the truncated layout is drawn inside a shrinking clip.
     */
    private fun currentLayout(): StaticLayout? =
        if (expanded && expandFraction > 0f) fullLayout else collapsedLayout

    /**
     * Bounds are inclusive and use the animated height, so the touch area follows the animation.
     */
    private fun isInside(fx: Float, fy: Float): Boolean {
        val h = getHeight()
        if (fx < x || fx > x + lastLayoutWidth) return false
        return if (expandDirection == ExpandDirection.DOWN) {
            fy in y..(y + h)
        } else {
            fy in (y - h)..y
        }
    }

    fun wantsExclusiveTouch(): Boolean = expanded && isScrollable

    /**
     * Returns true to claim the gesture when a link is under the finger, or when an expanded block
     * can scroll.
     */
    fun onTouchDown(fx: Float, fy: Float): Boolean {
        if (!isInside(fx, fy)) return false
        initialTouchY = fy
        lastTouchY    = fy
        isScrolling   = false
        pressedSpan   = findSpanAt(fx, fy)
        return pressedSpan != null || wantsExclusiveTouch()
    }

    /**
     * The first move beyond touchSlop only switches to scrolling and cancels the pending link.
     * Later moves apply the finger's travel.
     */
    fun onTouchMove(fx: Float, fy: Float): Boolean {
        if (!expanded || !isScrollable) return false
        if (!isScrolling) {
            if (abs(fy - initialTouchY) < touchSlop) return false
            isScrolling = true
            pressedSpan = null
            lastTouchY  = fy
            return true
        }
        val delta = fy - lastTouchY
        lastTouchY = fy
        val full = fullLayout ?: return false
        if (maxVisibleHeight <= 0) return false
        val maxSc = (full.height - maxVisibleHeight).coerceAtLeast(0).toFloat()
        // Moving the finger down gives a positive delta and lowers the offset, showing earlier
        // text. With a full height of 500 and a cap of 200 the offset stays within 0 to 300.
        scrollOffset = (scrollOffset - delta).coerceIn(0f, maxSc)
        callback.onInvalidateNeeded()
        return true
    }

    /**
     * Priority order: end a scroll, then open a pressed link, then toggle expansion.
     */
    fun onTouchUp(fx: Float, fy: Float): Boolean {
        if (isScrolling) {
            isScrolling = false
            return true
        }
        val span = pressedSpan
        pressedSpan = null
        if (span != null) {
            // Clickable spans without a URL fall through and are treated like a plain tap on the
            // text.
            val url = if (span is URLSpanNoUnderline) span.url else (span as? URLSpan)?.url
            if (url != null) {
                callback.onLinkClicked(url)
                return true
            }
        }
        if (!isInside(fx, fy)) return false
        if (expandable) {
            toggleExpand()
            return true
        }
        return false
    }

    /**
     * Converts the touch into layout coordinates by adding scrollOffset; for UP the block's top is
     * y - getHeight().
     */
    private fun findSpanAt(fx: Float, fy: Float): ClickableSpan? {
        val layout  = currentLayout() ?: return null
        val relX    = fx - x
        val relY    = if (expandDirection == ExpandDirection.DOWN) {
            fy - y + scrollOffset
        } else {
            val h = getHeight()
            fy - (y - h) + scrollOffset
        }
        val line    = layout.getLineForVertical(relY.toInt())
        // A touch to the left or right of the line's text finds no span, even on a linked line.
        if (relX < layout.getLineLeft(line) || relX > layout.getLineRight(line)) return null
        val pos    = layout.getOffsetForHorizontal(line, relX)
        val text   = layout.text as? Spannable ?: return null
        return text.getSpans(pos, pos, ClickableSpan::class.java).firstOrNull()
    }

    /**
     * True only with a positive cap and a full layout taller than that cap.
     */
    private val isScrollable: Boolean
        get() {
            if (maxVisibleHeight <= 0) return false
            val full = fullLayout ?: return false
            return full.height > maxVisibleHeight
        }

    // ── Expand / collapse animation ──────────────────────────────────────────

    private fun toggleExpand() {
        if (!expandable) return
        expanded    = !expanded
        // Each toggle starts the expanded view at its top.
        scrollOffset = 0f
        animator?.cancel()
        val target  = if (expanded) 1f else 0f
        val current = expandFraction
        callback.onAnimationStarted()
        animator = ValueAnimator.ofFloat(current, target).apply {
            duration     = EXPAND_ANIMATION_DURATION_MS
            interpolator = FastOutSlowInInterpolator()
            addUpdateListener {
                // Each frame asks for a layout pass, because getHeight changes with the fraction.
                expandFraction = it.animatedValue as Float
                callback.onRequestLayout()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Sets the exact end value so rounding in the last frame cannot leave a
                    // partial height.
                    expandFraction = target
                    callback.onAnimationFinished()
                }
            })
            start()
        }
        // Reported at once, before the animation finishes.
        callback.onExpandChanged(expanded)
    }

    /** `true` when the text is fully expanded. */
    val isExpanded: Boolean get() = expanded

    /** `true` when the text exceeds [maxCollapsedLines] and can be expanded. */
    val isExpandable: Boolean get() = expandable

    fun cancelAnimation() {
        animator?.cancel()
        animator = null
    }

    /** Fully resets laid-out text, scroll, spans, and raw input. */
    fun reset() {
        // Unlike clear, this also forgets the raw input and any gesture in progress.
        rawInput    = null
        isScrolling = false
        clear()
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun lerp(a: Int, b: Int, fraction: Float): Int =
        (a + (b - a) * fraction).toInt()

    companion object {
        // Length in milliseconds of each expand or collapse animation.
        private const val EXPAND_ANIMATION_DURATION_MS = 260L
    }
}
