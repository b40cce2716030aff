/*
 * Draws a floating rounded pill of emoji near an anchor rectangle and turns touches on it into a
 * pick, a retry request or a dismissal. show() records the anchor and starts the reveal
 * animations, and setCatalog() switches the pill between a loading shimmer, an error glyph and the
 * emoji row, rebuilding the cells when the catalog is ready. Each onDraw recomputes the pill
 * position from the anchor and the view's own screen location, lays out cell centers, then paints
 * scrim, shadow, pill and content under a reveal scale. Touches move focus through nearestCell and
 * setFocused, and an up on a focused slot stores pendingSelection and calls dismiss. The end
 * action of the fade-out delivers onSelected before onDismissed.
 */
package org.elvefen.reactions.picker

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import org.elvefen.content_base.state.ReactionCatalogState
import org.elvefen.domain.model.Reaction
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.emoji.ReactionEmojiLoader

/**
 * Floating emoji pill for the reaction picker.
 *
 * Self-contained `View`: it draws the pill (the focused emoji scales up under the finger),
 * handles all touch itself (drag-to-slot, tap, error-retry, dismiss-on-outside), and animates
 * the reveal / focus / loading-shimmer / error states. Callers feed it [ReactionCatalogState]
 * via [setCatalog] and get the chosen emoji through [onSelected].
 *
 * Loading shows shimmer tiles matching the last-known column count, error shows a retry
 * glyph, ready shows the emoji row.
 */
class ReactionPickerOverlay @JvmOverloads constructor(
  context: Context
) : View(context), Drawable.Callback {

  /** Fired with the chosen emoji once the dismiss animation after a selection ends. */
  var onSelected: ((Reaction) -> Unit)? = null

  /** Fired when an error-state tap asks for a catalog retry. */
  var onRetry: (() -> Unit)? = null

  /** Fired once after the dismiss animation completes. */
  var onDismissed: (() -> Unit)? = null

  /**
   * Screen density scales every dp size below into pixels; for example, at density 2.75 emojiPx
   * becomes 66px.
   */
  private val density = resources.displayMetrics.density
  private fun dp(value: Float): Float = value * density

  /**
   * emojiPx is both the slot width used for layout and the square bounds given to each emoji
   * drawable; text fallback uses 84% of it as text size.
   */
  private val emojiPx = dp(24f)
  private val emojiGap = dp(9f)
  private val panelHPad = dp(12f)
  private val panelVPad = dp(10f)
  private val anchorGap = dp(10f)
  private val focusLift = dp(12f)
  private val screenPad = dp(8f)
  /**
   * Fixed pill width used only in the error state, independent of the column count.
   */
  private val errorWidth = dp(120f)

  private val surfaceColor = ContextCompat.getColor(context, R.color.signal_colorSurface2)
  private val shimmerColor = ContextCompat.getColor(context, R.color.signal_colorSurfaceVariant)

  private val pillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = surfaceColor }
  /**
   * Shadow and scrim start opaque black; onDraw overwrites their alpha each frame from
   * revealProgress.
   */
  private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF000000.toInt() }
  private val scrimPaint = Paint().apply { color = 0xFF000000.toInt() }
  private val shimmerBasePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = shimmerColor }
  /**
   * Gets a freshly built gradient shader on every shimmer frame in drawShimmer.
   */
  private val shimmerSweepPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    textAlign = Paint.Align.CENTER
    textSize = emojiPx * 0.84f
  }
  private val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = 0xFF9AA0A6.toInt()
    textAlign = Paint.Align.CENTER
    textSize = dp(22f)
  }

  private val panelRect = RectF()
  private val shadowRect = RectF()
  /**
   * Reused buffer for getLocationOnScreen, so screen-space anchor coordinates can be converted to
   * view-local ones.
   */
  private val location = IntArray(2)
  private val anchor = Rect()
  /**
   * Stays false until show(); while false, onDraw and layoutPanel do nothing and setCatalog does
   * not start animations.
   */
  private var anchorValid: Boolean = false

  // -- Content / state ------------------------------------------------------

  private var placement: Placement = Placement.ABOVE
  /**
   * Starts as Loading, so a show() before any setCatalog() runs the shimmer.
   */
  private var state: ReactionCatalogState = ReactionCatalogState.Loading
  private val cells: ArrayList<Cell> = ArrayList()
  /**
   * Keeps the size of the last non-empty Ready catalog so a later loading skeleton has the same
   * width; 6 until then.
   */
  private var shimmerColumns: Int = DEFAULT_SHIMMER_COLUMNS

  /**
   * -1 means no slot is focused.
   */
  private var focusedIndex: Int = -1
  /**
   * Set by select() and consumed, then cleared, in the end action of dismiss().
   */
  private var pendingSelection: Reaction? = null
  /**
   * Makes dismiss() run once per show and makes onTouchEvent swallow input during the fade; show()
   * resets it.
   */
  private var dismissing: Boolean = false
  /**
   * True when the current gesture began with a retry tap, so the matching ACTION_UP does not
   * dismiss.
   */
  private var retryTouch: Boolean = false

  // -- Animation state ------------------------------------------------------

  /** Whole-pill reveal: opacity + scale-into-anchor. */
  private var revealProgress: Float = 0f
  /** Per-slot staged emoji fade/scale-in. */
  private var contentProgress: Float = 0f
  /** 0..1 sweep of the loading shimmer. */
  private var shimmerPhase: Float = 0f

  /**
   * Each animator is kept so a restart can cancel the previous one, and onDetachedFromWindow
   * cancels them all.
   */
  private var revealAnimator: ValueAnimator? = null
  private var contentAnimator: ValueAnimator? = null
  private var focusAnimator: ValueAnimator? = null
  private var shimmerAnimator: ValueAnimator? = null

  /**
   * The overshoot pushes revealProgress briefly above 1; at 1.1 the pill scale is 1.014, while
   * derived alphas are clamped to 255.
   */
  private val overshoot = OvershootInterpolator(1.7f)
  private val decelerate = DecelerateInterpolator()

  init {
    // Clickable, so actions not handled in onTouchEvent are still consumed by the View superclass.
    isClickable = true
  }

  // -- Public API -----------------------------------------------------------

  /**
   * Show the picker anchored at [anchorScreenRect] (screen coordinates) on [placement].
   * Animates the reveal and, when cells are already built, stages the emojis in.
   */
  fun show(anchorScreenRect: Rect, placement: Placement) {
    // Rect.set copies the values, so later changes to the caller's rect do not move the pill.
    anchor.set(anchorScreenRect)
    this.placement = placement
    anchorValid = true
    dismissing = false
    // Stops any fade-out still running and restores full opacity before revealing again.
    animate().cancel()
    alpha = 1f

    // Animates from the current revealProgress, so a repeated show continues from where the reveal
    // stands.
    startReveal()
    // Without cells there is nothing to cascade; setCatalog(Ready) starts the content reveal
    // later.
    if (cells.isNotEmpty()) {
      startContentReveal()
    }
    if (state is ReactionCatalogState.Loading) {
      startShimmer()
    }
    invalidate()
  }

  /** Updates the catalog state shown by the pill. */
  fun setCatalog(newState: ReactionCatalogState) {
    state = newState
    when (newState) {
      is ReactionCatalogState.Ready -> {
        // Rebuilds the cells, and only replays the cascade when the pill is already shown.
        buildCells(newState.reactions)
        stopShimmer()
        if (anchorValid) startContentReveal()
      }
      is ReactionCatalogState.Loading -> {
        // Shimmer starts here only when shown; otherwise show() starts it.
        if (anchorValid) startShimmer()
      }
      else -> {
        // Any other state, such as Error, shows a static retry glyph, so the shimmer is stopped.
        stopShimmer()
      }
    }
    invalidate()
  }

  /**
   * Fades the view out. Once the animation ends, fires [onSelected] if a slot was chosen,
   * then [onDismissed].
   */
  fun dismiss() {
    // A second call returns early, so onSelected and onDismissed fire at most once per show.
    if (dismissing) return
    dismissing = true

    // Other animators are cancelled where they stand so they do not keep invalidating during the
    // fade.
    focusAnimator?.cancel()
    revealAnimator?.cancel()
    contentAnimator?.cancel()
    stopShimmer()

    // Fades the whole view on a hardware layer; the end action runs once alpha reaches 0.
    animate()
      .alpha(0f)
      .setDuration(DISMISS_MS)
      .setInterpolator(decelerate)
      .withLayer()
      .withEndAction {
        // onSelected is delivered before onDismissed, and only when a slot was chosen.
        pendingSelection?.let { onSelected?.invoke(it) }
        pendingSelection = null
        onDismissed?.invoke()
      }
      .start()
  }

  // -- Catalog -> cells -----------------------------------------------------

  private fun buildCells(reactions: List<Reaction>) {
    // Detaches the old drawables so their frame callbacks stop targeting this view.
    cells.forEach { it.drawable?.callback = null }
    cells.clear()
    val emojiSize = emojiPx.roundToInt()
    for (reaction in reactions) {
      val drawable = ReactionEmojiLoader.drawable(context, reaction.emoji)
      // A null drawable leaves the cell to be drawn as text with textPaint in drawEmojiRow.
      if (drawable != null) {
        // Bounds sit at the origin; drawEmojiRow translates and scales the canvas to place each
        // drawable.
        drawable.setBounds(0, 0, emojiSize, emojiSize)
        drawable.callback = this
      }
      cells += Cell(reaction = reaction, drawable = drawable)
    }
    // An empty catalog keeps the previous shimmer width.
    if (cells.isNotEmpty()) {
      shimmerColumns = cells.size
    }
    // The old focus index may not match the new list, so focus is cleared.
    focusedIndex = -1
  }

  /**
   * A Ready state with zero cells still counts 1 column, and other states use shimmerColumns;
   * rowWidth(6) is 12*2 + 6*24 + 5*9 = 213dp, and rowWidth(1) is 48dp.
   */
  private fun columnCount(): Int =
    when (state) {
      is ReactionCatalogState.Ready -> cells.size.coerceAtLeast(1)
      else -> shimmerColumns
    }

  // -- Geometry -------------------------------------------------------------

  private fun rowWidth(columns: Int): Float =
    panelHPad * 2 + columns * emojiPx + (columns - 1).coerceAtLeast(0) * emojiGap

  /**
   * 10*2 + 24 = 44dp; onDraw uses half of it as the corner radius, so the ends are semicircles.
   */
  private fun panelHeight(): Float = panelVPad * 2 + emojiPx

  /**
   * Runs from onDraw on every frame, so the pill follows any change in the view's screen position.
   */
  private fun layoutPanel() {
    if (!anchorValid) return
    // Subtracting this view's screen origin turns the anchor into local coordinates.
    getLocationOnScreen(location)
    val panelWidth = when (state) {
      is ReactionCatalogState.Error -> errorWidth
      else -> rowWidth(columnCount())
    }
    val panelH = panelHeight()
    val anchorCx = anchor.exactCenterX() - location[0]
    val anchorCy = anchor.exactCenterY() - location[1]
    val anchorTop = anchor.top - location[1]
    val anchorLeft = anchor.left - location[0]

    when (placement) {
      Placement.ABOVE -> {
        // maxLeft is kept at least screenPad so coerceIn gets a valid range; a pill wider than the
        // view is pinned to screenPad.
        val maxLeft = (width - screenPad - panelWidth).coerceAtLeast(screenPad)
        val left = (anchorCx - panelWidth / 2f).coerceIn(screenPad, maxLeft)
        // The pill's bottom edge sits anchorGap above the anchor's top edge.
        val bottom = anchorTop - anchorGap
        panelRect.set(left, bottom - panelH, left + panelWidth, bottom)
      }
      Placement.LEFT_OF -> {
        // Same clamp as ABOVE, on the vertical axis.
        val maxTop = (height - screenPad - panelH).coerceAtLeast(screenPad)
        val top = (anchorCy - panelH / 2f).coerceIn(screenPad, maxTop)
        // The pill's right edge sits anchorGap left of the anchor's left edge.
        val right = anchorLeft - anchorGap
        panelRect.set(right - panelWidth, top, right, top + panelH)
      }
    }
    // Cell centers are derived from panelRect, so they must be laid out after it.
    layoutCells()
  }

  private fun layoutCells() {
    if (cells.isEmpty()) return
    // Slot i is centered at left + 12dp + 12dp + i*33dp; for example, slot 2 sits at left + 90dp.
    val firstCx = panelRect.left + panelHPad + emojiPx / 2f
    val cy = panelRect.centerY()
    cells.forEachIndexed { i, cell ->
      cell.centerX = firstCx + i * (emojiPx + emojiGap)
      cell.centerY = cy
    }
  }

  // -- Draw -----------------------------------------------------------------

  override fun onDraw(canvas: Canvas) {
    // Nothing is drawn before show() sets an anchor.
    if (!anchorValid) return
    layoutPanel()

    // A faint backdrop scrim, fading in with the reveal.
    scrimPaint.alpha = (SCRIM_ALPHA * revealProgress).roundToInt().coerceIn(0, 255)
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), scrimPaint)

    // The reveal cue itself: a quick scale-up pivoted at the side nearest the anchor.
    // The OvershootInterpolator on `revealProgress` gives it a soft spring-in. Dismissal
    // fades the whole view out instead (see `dismiss`), so there's no separate shrink path.
    val pivotX = when (placement) {
      Placement.LEFT_OF -> panelRect.right
      else -> panelRect.centerX()
    }
    val pivotY = when (placement) {
      Placement.ABOVE -> panelRect.bottom
      else -> panelRect.centerY()
    }
    // Scale grows from 0.86 to 1.0; at progress 0.5 it is 0.93.
    val scale = 0.86f + 0.14f * revealProgress
    val alpha = (255 * revealProgress).roundToInt().coerceIn(0, 255)

    canvas.save()
    canvas.scale(scale, scale, pivotX, pivotY)

    val radius = panelHeight() / 2f
    shadowRect.set(panelRect)
    // The shadow is the pill shape shifted 3dp down.
    shadowRect.offset(0f, dp(3f))
    shadowPaint.alpha = (SHADOW_ALPHA * revealProgress).roundToInt().coerceIn(0, 255)
    canvas.drawRoundRect(shadowRect, radius, radius, shadowPaint)

    pillPaint.alpha = alpha
    canvas.drawRoundRect(panelRect, radius, radius, pillPaint)

    // Loading and any other state not listed fall through to the shimmer.
    when (state) {
      is ReactionCatalogState.Ready -> drawEmojiRow(canvas, alpha)
      is ReactionCatalogState.Error -> drawError(canvas, alpha)
      else -> drawShimmer(canvas, alpha)
    }

    canvas.restore()
  }

  private fun drawEmojiRow(canvas: Canvas, panelAlpha: Int) {
    for ((i, cell) in cells.withIndex()) {
      // Slots whose cascade has not started are skipped entirely.
      val appear = cellAppear(i)
      if (appear <= 0f) continue

      // A slot grows from 35% to full size as it appears; a fully shown focused slot reaches 1.4.
      val cellScale = cell.scale * (0.35f + 0.65f * appear)
      val size = emojiPx * cellScale
      // Lift grows with the focus scale and is full at 1 + FOCUS_EXTRA. For example, scale 1.2
      // gives half of focusLift (6dp) and scale 1.4 gives the full 12dp.
      val lift = focusLift * ((cell.scale - 1f) / FOCUS_EXTRA).coerceIn(0f, 1f)
      val cx = cell.centerX
      val cy = cell.centerY - lift
      val cellAlpha = (panelAlpha * appear).roundToInt().coerceIn(0, 255)

      val drawable = cell.drawable
      if (drawable != null) {
        canvas.save()
        // Translates to the top-left of the scaled box, then scales, so the emojiPx bounds cover
        // exactly size pixels.
        canvas.translate(cx - size / 2f, cy - size / 2f)
        canvas.scale(cellScale, cellScale)
        drawable.alpha = cellAlpha
        drawable.draw(canvas)
        canvas.restore()
      } else {
        textPaint.alpha = cellAlpha
        // Subtracting half of ascent plus descent centers the glyph vertically on cy.
        val baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(cell.reaction.emoji, cx, baseline, textPaint)
      }
    }
  }

  private fun drawShimmer(canvas: Canvas, panelAlpha: Int) {
    // Uses the same positions as layoutCells but reads panelRect directly, so the shimmer needs no
    // cells.
    val firstCx = panelRect.left + panelHPad + emojiPx / 2f
    val cy = panelRect.centerY()
    val r = emojiPx / 2f

    // Base circles, then a sweeping bright band via a translating linear shader.
    shimmerBasePaint.alpha = panelAlpha
    for (i in 0 until shimmerColumns) {
      canvas.drawCircle(firstCx + i * (emojiPx + emojiGap), cy, r, shimmerBasePaint)
    }

    if (panelRect.width() <= 0f) return
    // shimmerPhase from 0 to 1 moves the band center from the pill's left edge to its right; CLAMP
    // leaves the area beyond the 36dp half-band transparent.
    val sweepCenterX = panelRect.left + shimmerPhase * panelRect.width()
    val band = dp(36f)
    val shader = LinearGradient(
      sweepCenterX - band, 0f,
      sweepCenterX + band, 0f,
      intArrayOf(0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF),
      null,
      Shader.TileMode.CLAMP
    )
    shimmerSweepPaint.shader = shader
    shimmerSweepPaint.alpha = panelAlpha
    // The second pass paints the gradient over the same circles, so the bright band shows only on
    // the tiles.
    for (i in 0 until shimmerColumns) {
      canvas.drawCircle(firstCx + i * (emojiPx + emojiGap), cy, r, shimmerSweepPaint)
    }
  }

  private fun drawError(canvas: Canvas, panelAlpha: Int) {
    glyphPaint.alpha = panelAlpha
    // Same vertical centering as the text fallback in drawEmojiRow.
    val baseline = panelRect.centerY() - (glyphPaint.descent() + glyphPaint.ascent()) / 2f
    canvas.drawText(RETRY_GLYPH, panelRect.centerX(), baseline, glyphPaint)
  }

  /** Per-slot staged appear progress in [0,1], offset by index for a cascade. */
  private fun cellAppear(index: Int): Float {
    // Stagger is capped so the last slot finishes exactly at progress 1: with 12 cells it is
    // 0.5/11, about 0.045, so slot 11 starts at 0.5.
    val stagger =
      if (cells.size > 1) minOf(STAGGER, (1f - APPEAR_WINDOW) / (cells.size - 1)) else STAGGER
    // Slot 0 appears as 2*contentProgress, reaching full at progress 0.5.
    return ((contentProgress - index * stagger) / APPEAR_WINDOW).coerceIn(0f, 1f)
  }

  // -- Touch ----------------------------------------------------------------

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Every event is consumed during the fade, so nothing is reselected.
    if (dismissing) return true

    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        retryTouch = false
        // A retry needs a hit inside the exact pill, while focusing a slot allows 36dp of slop
        // around it.
        if (state is ReactionCatalogState.Error && panelContains(event, loose = false)) {
          retryTouch = true
          onRetry?.invoke()
        } else if (state is ReactionCatalogState.Ready && panelContains(event, loose = true)) {
          setFocused(nearestCell(event.x))
        } else {
          // Any other down dismisses without a selection.
          dismiss()
        }
        return true
      }
      MotionEvent.ACTION_MOVE -> {
        if (state is ReactionCatalogState.Ready) {
          // Leaving the loose bounds clears focus to -1, which animates every slot back to scale
          // 1.
          setFocused(if (panelContains(event, loose = true)) nearestCell(event.x) else -1)
        }
        return true
      }
      MotionEvent.ACTION_UP -> {
        val focus = focusedIndex
        // Selects only when a valid slot is focused and the finger lifts within the loose bounds;
        // otherwise dismisses, unless the gesture was a retry tap.
        if (state is ReactionCatalogState.Ready && focus in cells.indices && panelContains(event, loose = true)) {
          select(focus)
        } else if (!retryTouch) {
          dismiss()
        }
        return true
      }
      MotionEvent.ACTION_CANCEL -> {
        dismiss()
        return true
      }
    }
    // Other actions, such as extra pointers, go to the View default.
    return super.onTouchEvent(event)
  }

  private fun panelContains(event: MotionEvent, loose: Boolean): Boolean {
    // panelRect is empty before the first layout, so early touches count as outside and dismiss.
    if (panelRect.isEmpty) return false
    val slop = if (loose) dp(36f) else 0f
    return event.x in (panelRect.left - slop)..(panelRect.right + slop) &&
      event.y in (panelRect.top - slop)..(panelRect.bottom + slop)
  }

  /**
   * Compares x distance only, and the strict < keeps the lower index on ties; -1 when there are no
   * cells.
   */
  private fun nearestCell(x: Float): Int {
    if (cells.isEmpty()) return -1
    var best = 0
    var bestDist = Float.MAX_VALUE
    cells.forEachIndexed { i, cell ->
      val d = kotlin.math.abs(cell.centerX - x)
      if (d < bestDist) {
        bestDist = d
        best = i
      }
    }
    return best
  }

  private fun select(index: Int) {
    // The reaction is held until the fade ends, and dismiss() then hands it to onSelected.
    pendingSelection = cells[index].reaction
    dismiss()
  }

  private fun setFocused(index: Int) {
    // Focus on the same slot does not restart the animation.
    if (index == focusedIndex) return
    focusedIndex = index

    focusAnimator?.cancel()
    // Snapshots the current scales, so a retarget starts mid-flight without a jump.
    cells.forEach { it.fromScale = it.scale }

    val animator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = FOCUS_MS
      interpolator = decelerate
      addUpdateListener { anim ->
        val t = anim.animatedValue as Float
        cells.forEachIndexed { i, cell ->
          val target = if (i == index) 1f + FOCUS_EXTRA else 1f
          cell.scale = cell.fromScale + (target - cell.fromScale) * t
        }
        invalidate()
      }
    }
    animator.start()
    focusAnimator = animator
  }

  // -- Animations -----------------------------------------------------------

  private fun startReveal() {
    revealAnimator?.cancel()
    // Starts from the current progress rather than 0, so a reveal in progress is not restarted.
    val animator = ValueAnimator.ofFloat(revealProgress, 1f).apply {
      duration = REVEAL_MS
      interpolator = overshoot
      addUpdateListener {
        revealProgress = it.animatedValue as Float
        invalidate()
      }
    }
    animator.start()
    revealAnimator = animator
  }

  private fun startContentReveal() {
    contentAnimator?.cancel()
    // Resets to 0 on each call, so the cascade replays from the start.
    contentProgress = 0f
    val animator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = CONTENT_MS
      interpolator = decelerate
      addUpdateListener {
        contentProgress = it.animatedValue as Float
        invalidate()
      }
    }
    animator.start()
    contentAnimator = animator
  }

  private fun startShimmer() {
    // A running shimmer is left alone, so repeated calls do not stack animators.
    if (shimmerAnimator?.isRunning == true) return
    val animator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = SHIMMER_MS
      // Repeats indefinitely until stopShimmer() or onDetachedFromWindow cancels it.
      repeatCount = ValueAnimator.INFINITE
      addUpdateListener {
        shimmerPhase = it.animatedValue as Float
        // Redraws only while Loading, so the shimmer does not cause redraws in other states.
        if (state is ReactionCatalogState.Loading) invalidate()
      }
    }
    animator.start()
    shimmerAnimator = animator
  }

  private fun stopShimmer() {
    shimmerAnimator?.cancel()
    shimmerAnimator = null
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    animate().cancel()
    revealAnimator?.cancel()
    contentAnimator?.cancel()
    focusAnimator?.cancel()
    shimmerAnimator?.cancel()
    // Drops drawable callbacks so animated emoji no longer post frames to a detached view.
    cells.forEach { it.drawable?.callback = null }
  }

  // -- Drawable.Callback (animated emoji frames) ----------------------------

  override fun invalidateDrawable(who: Drawable) = invalidate()

  override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {
    // Drawables pass an absolute uptime, which is converted here to a delay for postDelayed.
    postDelayed(what, time - SystemClock.uptimeMillis())
  }

  override fun unscheduleDrawable(who: Drawable, what: Runnable) {
    // Cancels a frame that was scheduled through scheduleDrawable.
    removeCallbacks(what)
  }

  // -- Models ---------------------------------------------------------------

  /** One emoji slot in the row. */
  class Cell(
    val reaction: Reaction,
    val drawable: Drawable?,
    var scale: Float = 1f,
    var fromScale: Float = 1f,
    var centerX: Float = 0f,
    var centerY: Float = 0f
  )

  /**
   * ABOVE centers the pill horizontally over the anchor; LEFT_OF centers it vertically to the
   * anchor's left.
   */
  enum class Placement { ABOVE, LEFT_OF }

  private companion object {
    private const val REVEAL_MS = 240L
    private const val CONTENT_MS = 260L
    private const val DISMISS_MS = 160L
    private const val FOCUS_MS = 110L
    private const val SHIMMER_MS = 1100L

    /** Fraction of the content reveal over which each emoji fades in. */
    private const val APPEAR_WINDOW = 0.5f
    /** Per-slot stagger offset so the row cascades in left-to-right. */
    private const val STAGGER = 0.06f

    /**
     * Extra scale for the focused slot, making it 1.4x; drawEmojiRow also divides by it to scale
     * the lift.
     */
    private const val FOCUS_EXTRA = 0.4f
    private const val SCRIM_ALPHA = 18
    private const val SHADOW_ALPHA = 45
    private const val DEFAULT_SHIMMER_COLUMNS = 6

    /** A neutral "retry" glyph drawn on the error pill (no text dependency). */
    private const val RETRY_GLYPH = "\u27f3"
  }
}
