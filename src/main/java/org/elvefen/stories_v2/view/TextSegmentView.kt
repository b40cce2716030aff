/*
 * Draws a text story post on its own canvas. First it fills the background: a rotated gradient
 * when there are at least two color stops and the view has a size, otherwise the first stop as a
 * solid color. Then it centers a StaticLayout of the text, wrapped to 84% of the width, with an
 * optional rounded color box behind it. bind stores the payload and rebuilds the paint, background
 * and layout. onSizeChanged rebuilds the size-dependent pieces, and onDraw only paints what those
 * two prepared. If bind runs before the view has a size, no gradient or layout is built until
 * onSizeChanged runs.
 */
package org.elvefen.stories_v2.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import org.elvefen.domain.stories.model.StoryFont
import org.elvefen.domain.stories.model.StoryTextAlign
import org.elvefen.domain.stories.model.StoryTextPayload
import org.thoughtcrime.securesms.components.RotatableGradientDrawable
import java.util.Locale

class TextSegmentView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

  private companion object {
    /**
     * This is the text's wrap width as a fraction of view width, so a 1080 px view wraps at 907
     * px.
     */
    private const val TEXT_WIDTH_RATIO = 0.84f
    private const val LINE_SPACING_MULTI = 1.0f
    private const val LINE_SPACING_ADD = 0f

    // Rounded color-block box drawn behind the whole text block.
    private const val BOX_RADIUS = 18f
    /**
     * These box measures are in dp and are converted with dp() when drawn.
     */
    private const val BOX_PAD_HORIZONTAL = 12f
    private const val BOX_PAD_TOP = 15f
    private const val BOX_PAD_BOTTOM = 13f
  }

  private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
  private val boxPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  private val boxRect = RectF()

  private var payload: StoryTextPayload = StoryTextPayload.EMPTY
  private var gradient: RotatableGradientDrawable? = null
  private var solidColor: Int = StoryTextPayload.DEFAULT_BACKGROUND.first()
  /**
   * The layout is null when the view has no width or the text is empty, and onDraw then paints
   * only the background.
   */
  private var layout: StaticLayout? = null

  fun bind(payload: StoryTextPayload) {
    this.payload = payload
    // The style must come first, because StaticLayout measures with textPaint's size and typeface
    // at construction.
    applyStyle()
    rebuildBackground()
    rebuildLayout()
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    val g = gradient
    if (g != null) g.draw(canvas) else canvas.drawColor(solidColor)

    val layout = this.layout ?: return

    // Centers the block, so a 907 px wide layout in a 1080 px view starts at x = 86.5.
    val x = (width - layout.width) / 2f
    val y = (height - layout.height) / 2f

    // Color block behind the text, sized to the widest line, placed horizontally over the glyphs.
    if (payload.textBackground != 0) {
      val boxWidth = maxLineWidth(layout) + 2 * dp(BOX_PAD_HORIZONTAL)
      // A non-null layout means the text was non-empty, so there is at least one line and this
      // minimum gets replaced.
      var lineLeft = Float.MAX_VALUE
      for (line in 0 until layout.lineCount) lineLeft = minOf(lineLeft, layout.getLineLeft(line))
      // With center or end alignment, lines start away from the layout's left edge. A 500 px line
      // centered in 907 px has lineLeft 203.5, so the box starts at the leftmost glyph and not at
      // the layout edge.
      val boxLeft = x + lineLeft - dp(BOX_PAD_HORIZONTAL)
      boxRect.set(
        boxLeft,
        y - dp(BOX_PAD_TOP),
        boxLeft + boxWidth,
        y + layout.height + dp(BOX_PAD_BOTTOM)
      )
      canvas.drawRoundRect(boxRect, dp(BOX_RADIUS), dp(BOX_RADIUS), boxPaint)
    }

    // The translation is undone in finally, so the canvas state is restored even if drawing
    // throws.
    val saved = canvas.save()
    canvas.translate(x, y)
    try {
      layout.draw(canvas)
    } finally {
      canvas.restoreToCount(saved)
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    // Both the gradient bounds and the wrap width depend on the view size, so both are rebuilt
    // only when the size actually changes.
    if (w != oldw || h != oldh) {
      rebuildBackground()
      rebuildLayout()
    }
  }

  // ---- internals ----

  private fun applyStyle() {
    textPaint.color = payload.textColor
    textPaint.typeface = toTypeface(payload.font)
    // Text size is chosen by character count, so 120 characters gives 24 dp.
    textPaint.textSize = dp(autoSizeDp(payload.text.length))
    // A textBackground of 0 means no box, because onDraw skips the box in that case.
    boxPaint.color = payload.textBackground
  }

  private fun rebuildBackground() {
    val stops = payload.background
    // An empty stop list falls back to the default background's first color.
    solidColor = stops.firstOrNull() ?: StoryTextPayload.DEFAULT_BACKGROUND.first()
    // A single stop stays a solid color, and the gradient needs a known size to set its bounds.
    gradient = if (stops.size >= 2 && width > 0 && height > 0) {
      RotatableGradientDrawable(
        payload.backgroundAngle,
        stops.toIntArray(),
        null
      ).apply { setBounds(0, 0, width, height) }
    } else {
      null
    }
  }

  private fun rebuildLayout() {
    // Converting to Int truncates, so 0.84 × 1080 = 907.2 becomes 907.
    val maxWidth = (width * TEXT_WIDTH_RATIO).toInt()
    val text = displayText()
    layout = if (maxWidth <= 0 || text.isEmpty()) {
      null
    } else {
      StaticLayout(
        text,
        textPaint,
        maxWidth,
        toLayoutAlignment(payload.align),
        LINE_SPACING_MULTI,
        LINE_SPACING_ADD,
        false
      )
    }
  }

  /** CONDENSED is uppercased in render only; the stored text stays as typed. */
  private fun displayText(): CharSequence = if (payload.font == StoryFont.CONDENSED) {
    // Locale.ROOT keeps the uppercasing the same whatever the device language is.
    payload.text.uppercase(Locale.ROOT)
  } else {
    payload.text
  }

  /** Widest laid-out line, so the color-block box hugs the text rather than spanning the frame. */
  private fun maxLineWidth(layout: StaticLayout): Float {
    var widest = 0f
    for (line in 0 until layout.lineCount) widest = maxOf(widest, layout.getLineWidth(line))
    return widest
  }

  private fun toTypeface(font: StoryFont): Typeface = when (font) {
    StoryFont.REGULAR -> Typeface.create("sans-serif", Typeface.NORMAL)
    StoryFont.BOLD -> Typeface.create("sans-serif", Typeface.BOLD)
    StoryFont.SERIF -> Typeface.create("serif", Typeface.NORMAL)
    // SCRIPT has no script face of its own here and renders as bold serif.
    StoryFont.SCRIPT -> Typeface.create("serif", Typeface.BOLD)
    // Condensed renders as bold sans-serif; the uppercase treatment happens in displayText().
    StoryFont.CONDENSED -> Typeface.create("sans-serif", Typeface.BOLD)
  }

  private fun toLayoutAlignment(align: StoryTextAlign): Layout.Alignment = when (align) {
    StoryTextAlign.START -> Layout.Alignment.ALIGN_NORMAL
    StoryTextAlign.CENTER -> Layout.Alignment.ALIGN_CENTER
    // NORMAL and OPPOSITE follow the paragraph direction, so START and END swap sides for
    // right-to-left text.
    StoryTextAlign.END -> Layout.Alignment.ALIGN_OPPOSITE
  }

  private fun dp(value: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

  // Auto-size the body text by character count: short text reads big, longer text shrinks.
  private fun autoSizeDp(length: Int): Float = when {
    // The thresholds are exclusive: 49 characters gives 34 dp, 50 to 199 give 24 dp, and 200 or
    // more give 18 dp. The length counts UTF-16 units, so one emoji can count as two or more.
    length < 50 -> 34f
    length < 200 -> 24f
    else -> 18f
  }
}
