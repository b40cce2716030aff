package org.elvefen.stories_v2.tray

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.OverScroller

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.bumptech.glide.RequestManager

import kotlin.math.abs
import kotlin.math.roundToInt

import org.elvefen.stories_v2.view.components.StoryRingDrawComponent
import org.thoughtcrime.securesms.R

/**
 * The stories tray: a single View drawing the expanded ring row, the collapsed
 * stack and the loading shimmer on one canvas. [setCollapse] drives the collapse
 * and [StoryTrayGeometry] places the rings. Gestures run through
 * [StoryTrayGestureArbiter]; taps resolve by hit-testing the ring positions.
 */
class StoryTrayView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

  private val ringSize = resources.getDimension(R.dimen.story_tray_ring_size)
  private val ringStroke = resources.getDimension(R.dimen.story_tray_ring_stroke)
  private val ringHalo = resources.getDimension(R.dimen.story_tray_ring_halo)
  private val itemGap = resources.getDimension(R.dimen.story_tray_item_gap)
  private val sidePadding = resources.getDimension(R.dimen.story_tray_side_padding)
  private val topPadding = resources.getDimension(R.dimen.story_tray_top_padding)
  private val labelTopGap = resources.getDimension(R.dimen.story_tray_label_top_gap)
  private val stackOverlap = resources.getDimension(R.dimen.story_tray_stack_overlap)
  private val notchWidth = resources.getDimension(R.dimen.story_tray_stack_notch_width)

  private val brandTop = ContextCompat.getColor(context, R.color.story_tray_brand_top)
  private val brandBot = ContextCompat.getColor(context, R.color.story_tray_brand_bot)
  private val seenRing = ContextCompat.getColor(context, R.color.story_tray_seen_ring)
  private val avatarPlaceholder = ContextCompat.getColor(context, R.color.story_tray_avatar_placeholder)
  private val avatarPlaceholderFg = ContextCompat.getColor(context, R.color.story_tray_avatar_placeholder_fg)
  private val errorColor = ContextCompat.getColor(context, R.color.red_600)
  private val placeholderGlyph = ContextCompat.getDrawable(context, R.drawable.ic_person_large)

  private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    color = ContextCompat.getColor(context, R.color.story_tray_label)
    textSize = resources.getDimension(R.dimen.story_tray_label_size)
    textAlign = Paint.Align.CENTER
  }
  private val notchPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = ContextCompat.getColor(context, R.color.story_tray_stack_notch)
  }

  private var requestManager: RequestManager? = null

  fun setRequestManager(rm: RequestManager) {
    requestManager = rm
  }

  // ── Vertical insets ────────────────────────────────────────────────────────
  private var statusBarInset = 0f
  private var toolbarHeight = 0f
  private fun getTopInset(): Float = statusBarInset + toolbarHeight

  /** Height of the expanded row, without the top inset. */
  fun rowHeight(): Float = stripRowHeight

  /** Pitch between ring centres in the expanded row. */
  fun ringStride(): Float = slotStride

  /**
   * The screen bounds of the ring for [authorId] in the current expanded row,
   * or null if there is none or it is scrolled off.
   */
  fun ringBoundsForAuthor(authorId: String): Rect? {
    val index = slots.indexOfFirst { it.ring.authorId == authorId }.takeIf { it >= 0 } ?: return null
    return ringBounds(index)
  }

  /**
   * The cache depends on width and insets. It is cleared in setInsets and onSizeChanged.
   */
  private fun metrics(): TrayMetrics = metricsCache ?: TrayMetrics(
    sidePadding,
    slotStride,
    getTopInset() + ringCyInRow,
    // The dock sits centred in the toolbar band below the status bar.
    statusBarInset + toolbarHeight / 2f,
    width / 2f,
    ringSize / 2f,
    STACK_SCALE * (ringSize / 2f),
    dockPeek,
    ringSize * FAN_FRACTION,
  ).also { metricsCache = it }

  // ── Data ───────────────────────────────────────────────────────────────────
  /** Per-author ring component + its live ring/label (rebound on every submit). */
  class RingSlot(val comp: StoryRingDrawComponent, var ring: StoryRing, var label: CharSequence) {
    /** Slot position this ring slides from during a reorder. */
    var slideFrom = 0f

    /** New this submit → fades in while the reorder runs. */
    var fadingIn = false
  }

  private val slots = ArrayList<RingSlot>()
  /** Rings dropped by the latest submit — faded out at their pre-reorder slot and
   *  recycled when the reorder settles. */
  private val leaving = ArrayList<RingSlot>()
  /** 0→1 reorder progress; < 1 while a reorder animates. */
  private var reorderProgress = 1f
  private val reorderInterpolator = AccelerateDecelerateInterpolator()
  private var lastReorderNanos = 0L
  private var mini: List<Int> = emptyList()
  private var metricsCache: TrayMetrics? = null
  private var scrollOffset = 0f
  private var maxScroll = 0f

  // ── Drive state ────────────────────────────────────────────────────────────
  private var collapseFraction = 0f
  private var collapseXFraction = 0f
  private var hiddenAuthorId: String? = null
  private var loadingAuthorId: String? = null
  private var loading = false

  fun setLoading(loading: Boolean) {
    if (this.loading == loading) return
    this.loading = loading
    if (loading) startShimmer() else stopShimmer()
    invalidate()
  }

  // ── Gestures ───────────────────────────────────────────────────────────────
  private val scroller = OverScroller(context)
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
  private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity.toFloat()
  private var velocityTracker: VelocityTracker? = null
  private var owning = false
  private val arbiter = StoryTrayGestureArbiter(touchSlop, minFlingVelocity, TouchListener())

  inner class TouchListener : StoryTrayGestureArbiter.Listener {
    override fun onHorizontalScroll(dx: Float) {
      // A finger moving right (dx > 0) lowers the offset, which reveals earlier rings. The result
      // is kept within [0, maxScroll].
      scrollOffset = (scrollOffset - dx).coerceIn(0f, maxScroll)
      invalidate()
    }

    override fun onHorizontalFling(velocityX: Float) {
      // The velocity is negated because the offset moves opposite to the finger. The fling is
      // bounded to [0, maxScroll] and read back in computeScroll.
      scroller.fling(
        scrollOffset.toInt(), 0,
        -velocityX.toInt(), 0, 0, maxScroll.toInt(), 0, 0
      )
      postInvalidateOnAnimation()
    }

    override fun onVerticalDrag(dy: Float) {
      // Pull up (dy < 0) = "list moves up" = content scrolls.
      onListScroll?.invoke((-dy).toInt())
    }

    override fun onVerticalRelease(velocityY: Float) {
      // A fast release flings the list; a slow one settles it.
      if (abs(velocityY) > minFlingVelocity) onListFling?.invoke(velocityY)
      else onVerticalSettle?.invoke()
    }

    override fun onTap(x: Float, y: Float) {
      // Past half collapse the row positions no longer match ringIndexAt, so any tap simply
      // expands the tray.
      if (collapseFraction >= 0.5f) {
        onExpand?.invoke()
        return
      }
      val index = ringIndexAt(x)
      if (index < 0) return
      if (index == 0 && slots[0].ring.isSelf && !slots[0].ring.uploadFailed && selfAddBadgeHit(x, y)) {
        onAddTap?.invoke() // self ring's + badge → add a story
      } else {
        onRingTap?.invoke(index)
      }
    }
  }

  var onExpand: (() -> Unit)? = null
  var onRingTap: ((Int) -> Unit)? = null
  var onAddTap: (() -> Unit)? = null
  /** (dy in content px) — scroll the feed list by this many pixels. */
  var onListScroll: ((Int) -> Unit)? = null

  /** A vertical release faster than the minimum fling velocity (px/s). */
  var onListFling: ((Float) -> Unit)? = null

  /** A vertical release below the minimum fling velocity — settle the list. */
  var onVerticalSettle: (() -> Unit)? = null

  /** Long-press on a ring other than the self ring. */
  var onRingLongPress: ((index: Int) -> Unit)? = null

  private var longPressDownX = 0f
  private var longPressDownY = 0f
  private var longPressFired = false
  private val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()
  private val longPressRunnable = Runnable { fireRingLongPress() }

  // ── Press feedback + shimmer ───────────────────────────────────────────────
  private var pressedRingIndex = -1
  private var pressed = false
  private var pressScale = 1f
  private var pressAnimator: ValueAnimator? = null
  private val pressDownInterp = DecelerateInterpolator()
  private val pressUpInterp = OvershootInterpolator(PRESS_OVERSHOOT)

  private val shimmerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val shimmerBar = RectF()
  private var shimmerPhase = 0f
  private var shimmerAnimator: ValueAnimator? = null
  private var shimmerGradient: LinearGradient? = null
  private val shimmerMatrix = Matrix()
  private val shimmerHighlight = ColorUtils.blendARGB(avatarPlaceholder, Color.WHITE, 0.55f)

  // ── Drive API ──────────────────────────────────────────────────────────────
  /** Set the collapse [main] (0 = full row .. 1 = stack) and the horizontal dock
   *  position [collapseX] independently. collapseX defaults to [main]. */
  fun setCollapse(main: Float, collapseX: Float = main) {
    val new = main.coerceIn(0f, 1f)
    // The main fraction stays in [0, 1]. The dock position may overshoot by 0.25 past either end,
    // so it stays in [-0.25, 1.25].
    val newX = collapseX.coerceIn(1f - OVERSHOOT_MAX, OVERSHOOT_MAX)
    if (collapseFraction == new && collapseXFraction == newX) return
    collapseFraction = new
    collapseXFraction = newX
    invalidate()
  }

  fun setHiddenRing(authorId: String?) {
    if (hiddenAuthorId == authorId) return
    hiddenAuthorId = authorId
    invalidate()
  }

  fun setRingLoading(authorId: String, on: Boolean) {
    // Only one author is tracked for loading. Turning it off for a different author leaves the
    // tracked one unchanged. The tracked author is reapplied as an indeterminate spinner on every
    // rebind.
    if (on) loadingAuthorId = authorId else if (loadingAuthorId == authorId) loadingAuthorId = null
    slots.firstOrNull { it.ring.authorId == authorId }?.comp?.loading = on
    invalidate()
  }

  /**
   * Rebind to [rings]. Existing components are reused by authorId; new ones are
   * created; removed ones are recycled (or faded out during an expanded reorder).
   */
  fun submit(rings: List<StoryRing>) {
    // Reorder transition (only while expanded — a submit mid-collapse never
    // animates positions): snapshot each live slot's current position first,
    // then animate from those while items rebind by author.
    val fromScroll = if (collapseFraction == 0f && slots.isNotEmpty()) {
      // The snapshot records where each ring is drawn right now. For example, slideFrom 3, index 1
      // and interpolation 0.5 give 2.0, so a submit during a reorder continues from that point
      // without a jump.
      val currentInterp = reorderInterpolator.getInterpolation(reorderProgress)
      HashMap<String, Float>(slots.size).apply {
        slots.forEachIndexed { i, s ->
          put(s.ring.authorId, if (currentInterp >= 1f) i.toFloat() else s.slideFrom + (i - s.slideFrom) * currentInterp)
        }
      }
    } else {
      null
    }
    // A new submit supersedes any in-flight reorder: drop stale leavers now.
    leaving.forEach { it.comp.recycle() }
    leaving.clear()
    val byAuthor = HashMap<String, RingSlot>(slots.size)
    slots.forEach { byAuthor[it.ring.authorId] = it }

    var changed = false
    val next = ArrayList<RingSlot>(rings.size)
    rings.forEachIndexed { i, ring ->
      val label = ellipsizedLabel(ring.name)
      // Removing the entry means each existing slot is reused at most once. A repeated authorId in
      // rings gets a fresh component, and whatever is left in byAuthor afterwards is a leaver.
      val existing = byAuthor.remove(ring.authorId)
      val slot = existing?.also { it.ring = ring; it.label = label }
        ?: RingSlot(newComponent(), ring, label)
      slot.comp.bind(
        avatarUrl = ring.avatarUrl,
        unseen = ring.unseen,
        showBorder = ring.showBorder,
        spinnerProgress = ring.uploadProgress,
        spinnerIndeterminate = ring.uploadIndeterminate || ring.authorId == loadingAuthorId,
        showAdd = ring.isSelf && ring.uploadProgress == null && !ring.uploadIndeterminate && !ring.uploadFailed,
        failed = ring.uploadFailed
      )
      // Existing rings slide from where they were last drawn (a cancelled
      // in-flight reorder continues from its current position); new rings fade in.
      if (fromScroll != null) {
        slot.fadingIn = existing == null
        slot.slideFrom = existing?.let { fromScroll[ring.authorId] } ?: i.toFloat()
        if (slot.fadingIn || slot.slideFrom != i.toFloat()) changed = true
      } else {
        slot.fadingIn = false
        slot.slideFrom = i.toFloat()
      }
      next.add(slot)
    }
    // Leavers fade out at their old slot while the survivors slide over the gap;
    // outside a reorder they are recycled at once.
    byAuthor.values.forEach {
      if (fromScroll != null) {
        it.slideFrom = fromScroll[it.ring.authorId] ?: 0f
        leaving.add(it)
        changed = true
      } else {
        it.comp.recycle()
      }
    }
    slots.clear()
    slots.addAll(next)
    mini = StoryTrayGeometry.miniIndices(slots.size, selfIndex(), selfUnread())
    clampScroll()
    if (changed) {
      // A zero timestamp makes advanceReorder start timing on the next frame.
      reorderProgress = 0f
      lastReorderNanos = 0L // fresh 0→1 time-based tween
    } else {
      reorderProgress = 1f
    }
    invalidate()
  }

  /** Rebinds the self ring (the first slot) in place. */
  fun updateSelf(ring: StoryRing) {
    // This does nothing unless the first slot is the self ring.
    val self = slots.firstOrNull()?.takeIf { it.ring.isSelf } ?: return
    self.ring = ring
    self.label = ellipsizedLabel(ring.name)
    self.comp.bind(
      avatarUrl = ring.avatarUrl,
      unseen = ring.unseen,
      showBorder = ring.showBorder,
      spinnerProgress = ring.uploadProgress,
      spinnerIndeterminate = ring.uploadIndeterminate || ring.authorId == loadingAuthorId,
      showAdd = ring.isSelf && ring.uploadProgress == null && !ring.uploadIndeterminate && !ring.uploadFailed,
      failed = ring.uploadFailed
    )
    invalidate()
  }

  fun setInsets(statusBarPx: Float, toolbarPx: Float) {
    if (statusBarInset == statusBarPx && toolbarHeight == toolbarPx) return
    statusBarInset = statusBarPx
    toolbarHeight = toolbarPx
    metricsCache = null
    requestLayout()
    invalidate()
  }

  private fun selfIndex(): Int = slots.indexOfFirst { it.ring.isSelf }
  private fun contentWidth(): Float {
    val n = slots.size
    // For example, 3 rings of 64 with gap 12 and side padding 16 give 32 + 192 + 24 = 248.
    return if (n == 0) 0f else 2f * sidePadding + n * ringSize + (n - 1) * itemGap
  }

  private fun clampScroll() {
    // Before layout the width is 0, so nothing can scroll yet. onSizeChanged clamps again once the
    // size is known.
    maxScroll = if (width == 0) 0f else (contentWidth() - width).coerceAtLeast(0f)
    scrollOffset = scrollOffset.coerceIn(0f, maxScroll)
  }

  /**
   * Scroll shrinks linearly to 0 as the tray collapses. For example, 200 px at collapse 0.25
   * becomes 150 px.
   */
  private fun effectiveScroll(collapse: Float): Float = scrollOffset * (1f - collapse)
  private fun selfUnread(): Boolean = selfIndex().let { it >= 0 && slots[it].ring.unseen }

  // ── Measure + draw ─────────────────────────────────────────────────────────
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val w = resolveSize(contentWidth().roundToInt().coerceAtLeast(suggestedMinimumWidth), widthMeasureSpec)
    // The height is the top inset plus one row. rowHeight() reports the row alone.
    setMeasuredDimension(w, resolveSize((getTopInset() + stripRowHeight).roundToInt(), heightMeasureSpec))
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    metricsCache = null
    clampScroll()
  }

  override fun onDraw(canvas: Canvas) {
    if (slots.isEmpty() && leaving.isEmpty()) return
    advanceReorder()
    val m = metrics()
    val c = collapseFraction
    if (c == 0f) {
      drawExpanded(canvas, m)
    } else {
      drawCollapsing(canvas, m, c)
    }
    // Placeholders start after the last real ring (index slots.size) and fade out as the tray
    // collapses.
    if (loading) drawShimmer(canvas, slots.size, (1f - c).coerceAtLeast(0f))
    // drawCollapsing leaves the label paint faded, so the alpha is reset for the next frame.
    labelPaint.alpha = 255
    // Keep drawing frames while a reorder tween is in flight.
    if (reorderProgress < 1f) postInvalidateOnAnimation()
  }

  private fun drawExpanded(canvas: Canvas, m: TrayMetrics) {
    labelPaint.alpha = 255
    val half = ringSize / 2f
    // Positions interpolate with reorder progress; brand-new rings fade in instead.
    val progress = reorderInterpolator.getInterpolation(reorderProgress)
    val reordering = progress < 1f
    if (leaving.isNotEmpty()) {
      // Leavers fade out at their pre-reorder slot while survivors slide over the gap.
      val alpha = 1f - progress
      leaving.forEach { slot ->
        val dx = m.sidePadding + m.expandedRadius + slot.slideFrom * slotStride - scrollOffset
        if (dx + half < 0f || dx - half > width) return@forEach
        slot.comp.draw(canvas, dx, m.rowMidY, 1f, alpha, showAvatar = slot.ring.authorId != hiddenAuthorId)
      }
    }
    val lastIndex = slots.size
    for (i in 0 until lastIndex) {
      val slot = slots[i]
      val slot2scroll = if (reordering) slot.slideFrom + (i - slot.slideFrom) * progress else i.toFloat()
      val dx = m.sidePadding + m.expandedRadius + slot2scroll * slotStride - scrollOffset
      if (dx + half < 0f) continue
      // Past the right edge: later rings can only still be visible while sliding.
      if (dx - half > width) { if (reordering) continue else break }
      val alpha = if (slot.fadingIn) progress else 1f
      val scale = if (i == pressedRingIndex) pressScale else 1f
      slot.comp.draw(canvas, dx, m.rowMidY, scale, alpha, showAvatar = slot.ring.authorId != hiddenAuthorId)
      val label = slot.label
      labelPaint.alpha = (alpha * 255f).toInt()
      canvas.drawText(label, 0, label.length, dx, m.rowMidY + ringSize / 2f + labelGapBelow, labelPaint)
    }
    labelPaint.alpha = 255
  }

  /** Advances the reorder tween by frame time. Safe to call repeatedly from onDraw.
   *  Any collapse settles a non-finished reorder immediately. */
  private fun advanceReorder() {
    if (reorderProgress >= 1f) return
    // A collapse snaps the reorder to its end and recycles the leavers. Positions are only tweened
    // in the expanded row.
    if (collapseFraction != 0f) {
      settleReorder()
      return
    }
    val now = System.nanoTime()
    // The first frame after a submit advances by zero, so the tween is timed from the first drawn
    // frame rather than from the submit. At 0.15 s, a 60 Hz frame adds about 0.11, so the tween
    // takes roughly nine frames.
    val dt = if (lastReorderNanos == 0L) 0f else (now - lastReorderNanos) / 1_000_000_000f
    lastReorderNanos = now
    reorderProgress = (reorderProgress + dt / REORDER_DUR_S).coerceAtMost(1f)
    if (reorderProgress >= 1f) settleReorder()
  }

  private fun settleReorder() {
    reorderProgress = 1f
    lastReorderNanos = 0L
    if (leaving.isNotEmpty()) {
      leaving.forEach { it.comp.recycle() }
      leaving.clear()
    }
  }

  private fun drawCollapsing(canvas: Canvas, m: TrayMetrics, collapse: Float) {
    val xC = collapseXFraction
    // Labels are gone by collapse 0.3. At 0.15 the alpha is 0.5, which is 127 of 255.
    val labelAlpha = (1f - collapse / 0.3f).coerceAtLeast(0f)
    labelPaint.alpha = (255f * labelAlpha).toInt()
    val scroll = effectiveScroll(collapse)

    // Wings first, in ring order, then the stack rings over them.
    val stackCount = mini.size
    val totalCount = slots.size
    // Wings are drawn before the stack rings so the stack always paints over them.
    for (i in 0 until totalCount) {
      if (i in mini) continue
      val slot = slots[i]
      val p = if (slot.ring.isSelf) {
        StoryTrayGeometry.placeSelfFold(i, collapse, scroll, m, scratchPlacement)
      } else {
        StoryTrayGeometry.placeRing(i, -1, stackCount, collapse, scroll, m, out = scratchPlacement)
      }
      // The self ring's ring fades out over the first half of the collapse.
      val selfFade = if (slot.ring.isSelf) (1f - collapse / SELF_BADGE_POP).coerceIn(0f, 1f) else 1f
      if (p.alpha <= 0f) continue
      val scale = p.radius / m.expandedRadius
      if (p.cx + p.radius < 0f || p.cx - p.radius > width) continue
      slot.comp.draw(canvas, p.cx, p.cy, scale, p.alpha, strokeAlpha = 1f, ringAlpha = selfFade, showAvatar = slot.ring.authorId != hiddenAuthorId)
      if (labelAlpha > 0f) drawLabel(canvas, slot.label, p, m)
    }
    // Stack rings, last to first; paint a wider backing disc under each so the
    // stack reads as separate discs.
    for (notch in stackCount - 1 downTo 0) {
      val i = mini[notch]
      val p = StoryTrayGeometry.placeRing(i, notch, stackCount, collapse, scroll, m, xC, scratchPlacement)
      canvas.drawCircle(p.cx, p.cy, p.radius + notchWidth * collapse, notchPaint)
      val slot = slots[i]
      slot.comp.draw(canvas, p.cx, p.cy, p.radius / m.expandedRadius, p.alpha, showAvatar = slot.ring.authorId != hiddenAuthorId)
      if (labelAlpha > 0f) drawLabel(canvas, slots[i].label, p, m)
    }
  }

  /**
   * This one placement object is passed to every placement call in drawCollapsing so drawing
   * allocates nothing. Each ring's values must be used before the next call.
   */
  private val scratchPlacement = RingPlacement()

  private fun drawLabel(canvas: Canvas, label: CharSequence, p: RingPlacement, m: TrayMetrics) {
    // The label baseline follows the ring's vertical offset from the row.
    val labelY = labelBaselineInRow + getTopInset() + (p.cy - m.rowMidY)
    canvas.drawText(label, 0, label.length, p.cx, labelY, labelPaint)
  }

  // ── Shimmer placeholders: gray disc + bar skeletons along the row, faded
  //    out as the tray collapses ─────────────────────────────────────────────
  private fun startShimmer() {
    // The animator repeats forever, so it only runs while the view is shown. onVisibilityChanged
    // restarts or stops it, and detaching stops it.
    if (shimmerAnimator != null || !isShown) return
    shimmerAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = SHIMMER_PERIOD_MS
      repeatCount = ValueAnimator.INFINITE
      interpolator = LinearInterpolator()
      addUpdateListener {
        shimmerPhase = it.animatedValue as Float
        invalidate()
      }
      start()
    }
  }

  private fun stopShimmer() {
    shimmerAnimator?.cancel()
    shimmerAnimator = null
  }

  private fun drawShimmer(canvas: Canvas, fromIndex: Int, fade: Float) {
    if (fade <= 0f || width == 0) return
    val half = ringSize / 2f
    val band = ringSize * 2f
    val gradient = shimmerGradient
      ?: LinearGradient(
        0f, 0f, band, 0f,
        intArrayOf(avatarPlaceholder, shimmerHighlight, avatarPlaceholder),
        floatArrayOf(0f, 0.5f, 1f),
        Shader.TileMode.CLAMP
      ).also { shimmerGradient = it }
    // The gradient band is twice the ring size. Phase 0 puts it fully left of the view and phase 1
    // at the right edge, so one highlight sweeps across all placeholders.
    shimmerMatrix.setTranslate(-band + shimmerPhase * (width + band), 0f)
    gradient.setLocalMatrix(shimmerMatrix)
    shimmerPaint.shader = gradient
    shimmerPaint.alpha = (fade * 255f).toInt()
    val circleY = getTopInset() + ringCyInRow
    val barWidth = ringSize * 0.6f
    val barHeight = ringSize * 0.13f
    val barTop = getTopInset() + topPadding + ringSize + labelTopGap
    var i = fromIndex
    while (true) {
      val cx = sidePadding + ringSize / 2f + i * slotStride - scrollOffset
      if (cx - half > width) break
      if (cx + half >= 0f) {
        canvas.drawCircle(cx, circleY, half, shimmerPaint)
        shimmerBar.set(cx - barWidth / 2f, barTop, cx + barWidth / 2f, barTop + barHeight)
        canvas.drawRoundRect(shimmerBar, barHeight / 2f, barHeight / 2f, shimmerPaint)
      }
      i++
    }
    // The shader is removed so the paint does not keep a gradient between frames.
    shimmerPaint.shader = null
  }

  // ── Touch ──────────────────────────────────────────────────────────────────
  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // Past half collapse only the dock band is claimed. Otherwise the whole row band is.
        // Returning false lets the touch reach views underneath.
        owning = if (collapseFraction >= 0.5f) {
          inCollapsedStack(event.x, event.y)
        } else {
          // Own the whole row band, not just the avatar circles.
          val top = getTopInset()
          val bottom = getTopInset() + stripRowHeight
          event.y in top..bottom
        }
        if (!owning) return false
        // A touch stops a running fling so the row holds still under the finger.
        if (!scroller.isFinished) scroller.abortAnimation()
        velocityTracker?.recycle()
        velocityTracker = VelocityTracker.obtain().also { it.addMovement(event) }
        arbiter.onDown(event.x, event.y)
        longPressDownX = event.x
        longPressDownY = event.y
        longPressFired = false
        // Only an expanded row has rings to long-press.
        if (collapseFraction == 0f) postDelayed(longPressRunnable, longPressTimeout)
        startPressBounce(event.x)
      }
      MotionEvent.ACTION_MOVE -> {
        if (!owning) return false
        // After a long-press fires, the rest of the gesture is consumed, so it never scrolls or
        // taps.
        if (longPressFired) return true // the press already did its job; swallow the rest
        // A real drag/slide kills the press (ring bounce) and any pending long-press.
        if (abs(event.x - longPressDownX) > touchSlop || abs(event.y - longPressDownY) > touchSlop) {
          removeCallbacks(longPressRunnable)
          releasePressBounce()
        }
        velocityTracker?.addMovement(event)
        arbiter.onMove(event.x, event.y)
      }
      MotionEvent.ACTION_UP -> {
        if (!owning) return false
        removeCallbacks(longPressRunnable)
        releasePressBounce()
        // A fired long-press ends the gesture here and is never passed to the arbiter as a tap.
        if (longPressFired) { endTouch(); return true } // long-press, not a tap
        val tracker = velocityTracker
        var vx = 0f
        var vy = 0f
        if (tracker != null) {
          tracker.addMovement(event)
          // 1000 makes the velocity units px/s, matching minFlingVelocity.
          tracker.computeCurrentVelocity(1000)
          vx = tracker.xVelocity
          vy = tracker.yVelocity
        }
        arbiter.onUp(event.x, event.y, vx, vy)
        endTouch()
      }
      MotionEvent.ACTION_CANCEL -> {
        if (!owning) return false
        removeCallbacks(longPressRunnable)
        releasePressBounce()
        arbiter.onCancel()
        endTouch()
      }
      else -> return owning
    }
    return true
  }

  private fun endTouch() {
    velocityTracker?.recycle()
    velocityTracker = null
    owning = false
  }

  override fun computeScroll() {
    if (scroller.computeScrollOffset()) {
      scrollOffset = scroller.currX.toFloat().coerceIn(0f, maxScroll)
      postInvalidateOnAnimation()
    }
  }

  /** The ring slot under the x position in the current expanded row, or -1. */
  private fun ringIndexAt(x: Float): Int {
    val rel = x + scrollOffset - sidePadding
    if (rel < 0f) return -1
    val index = (rel / slotStride).toInt()
    if (index !in slots.indices) return -1
    // Ring i covers sidePadding + i*stride up to ringSize further. With ring 64 and gap 12 (stride
    // 76), rel 160 gives index 2 with remainder 8, a hit. Rel 145 gives index 1 with remainder 69,
    // which falls in the gap.
    if (rel - index * slotStride > ringSize) return -1 // fell in the gap
    return index
  }

  /** Is (x, y) over the self ring's + badge? */
  private fun selfAddBadgeHit(x: Float, y: Float): Boolean {
    if (slots.isEmpty() || !slots[0].ring.isSelf) return false
    val cx = sidePadding + ringSize / 2f - scrollOffset
    val cy = getTopInset() + ringCyInRow
    val outer = ringSize - ringStroke
    // The badge centre sits 0.7 of the outer radius right and down from the ring centre. For
    // example, ring 64 with stroke 4 gives outer 60, an offset of 21 on each axis and a badge
    // radius of 15.36.
    val badgeCx = cx + outer / 2f * 0.7f
    val badgeCy = cy + outer / 2f * 0.7f
    val badgeRadius = ringSize * 0.24f
    val dx = x - badgeCx
    val dy = y - badgeCy
    return dx * dx + dy * dy <= badgeRadius * badgeRadius
  }

  /** The collapsed dock is one tap target; any touch inside its band and
   *  horizontal extent = tap-to-expand. */
  private fun inCollapsedStack(x: Float, y: Float): Boolean {
    if (mini.isEmpty()) return false
    val m = metrics()
    // This is half the stack's spread plus one collapsed ring. For example, 3 rings with peek 20
    // and collapsed radius 13 give 33 px either side of the dock centre.
    val radius = (mini.size - 1) / 2f * m.peek + m.collapsedRadius
    val top = statusBarInset
    val bottom = statusBarInset + toolbarHeight
    return y in top..bottom && abs(x - m.dockCenterX) <= radius
  }

  private fun fireRingLongPress() {
    // The ring is chosen from the touch-down position, not where the finger is now.
    val index = ringIndexAt(longPressDownX)
    val ring = slots.getOrNull(index)?.ring ?: return
    // The self ring has no long-press, so it still ends as a tap or scroll.
    if (ring.isSelf) return
    longPressFired = true
    releasePressBounce()
    // This flag plays the haptic even when the view's own haptic setting is off.
    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING)
    onRingLongPress?.invoke(index)
  }

  /** Screen bounds of the ring's avatar, or null when collapsed past half or off screen. */
  fun ringBounds(index: Int): Rect? {
    if (index !in slots.indices || collapseFraction >= 0.5f) return null
    val m = metrics()
    val rank = mini.indexOf(index)
    val p = StoryTrayGeometry.placeRing(index, rank, mini.size, collapseFraction, effectiveScroll(collapseFraction), m)
    // The avatar radius excludes the stroke and halo. For example, (64 - 2*(4 + 2)) / 2 = 26,
    // which is then scaled to the ring's current size.
    val r = avatarRadiusPx * (p.radius / m.expandedRadius)
    if (p.cx + r < 0f || p.cx - r > width) return null
    return Rect((p.cx - r).toInt(), (p.cy - r).toInt(), (p.cx + r).toInt(), (p.cy + r).toInt())
  }

  /** Renders the ring into a fresh ARGB bitmap. */
  fun ringSnapshot(index: Int): Bitmap? {
    val slot = slots.getOrNull(index) ?: return null
    // The bitmap is sized to the ring plus a stroke on each side. The caller owns the returned
    // bitmap.
    val size = (ringSize + ringStroke * 2f).toInt()
    if (size <= 0) return null
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    slot.comp.draw(canvas, size / 2f, size / 2f, 1f, 1f, showAvatar = true)
    return bitmap
  }

  /** A small press-bounce: the tapped ring scales down then overshoots back. */
  private fun startPressBounce(x: Float) {
    pressedRingIndex = ringIndexAt(x)
    if (pressedRingIndex < 0) return
    pressed = true
    animatePressScale(PRESS_SCALE, PRESS_DOWN_MS, pressDownInterp)
  }

  /**
   * pressedRingIndex is left in place so the release animation scales the same ring back.
   */
  private fun releasePressBounce() {
    if (!pressed) return
    pressed = false
    animatePressScale(1f, PRESS_UP_MS, pressUpInterp)
  }

  private fun animatePressScale(target: Float, ms: Long, interp: TimeInterpolator) {
    pressAnimator?.cancel()
    // The animation starts from the current scale, so an interrupted bounce carries on without a
    // jump.
    pressAnimator = ValueAnimator.ofFloat(pressScale, target).apply {
      duration = ms
      interpolator = interp
      addUpdateListener {
        pressScale = it.animatedValue as Float
        invalidate()
      }
      start()
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    removeCallbacks(longPressRunnable)
    pressAnimator?.cancel()
    scroller.abortAnimation()
    velocityTracker?.recycle()
    velocityTracker = null
    stopShimmer()
    slots.forEach { it.comp.recycle() }
    leaving.forEach { it.comp.recycle() }
    leaving.clear()
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    if (!loading) return
    if (isShown) startShimmer() else stopShimmer()
  }

  private fun newComponent(): StoryRingDrawComponent = StoryRingDrawComponent().apply {
    this@StoryTrayView.requestManager?.let { requestManager = it }
    onChangedListener = { this@StoryTrayView.invalidate() }
    configure(
      ringSize,
      ringStroke,
      ringHalo,
      brandTop,
      brandBot,
      seenRing,
      errorColor,
      avatarPlaceholder,
      placeholderGlyph,
      avatarPlaceholderFg
    )
  }

  private fun ellipsizedLabel(name: String): CharSequence {
    // Names wider than one ring are cut with a trailing ellipsis.
    return TextUtils.ellipsize(name, labelPaint, ringSize, TextUtils.TruncateAt.END)
  }

  private val slotStride = itemGap + ringSize
  private val ringCyInRow = topPadding + ringSize / 2f
  /**
   * These values read labelPaint's font metrics, so they must stay below its declaration. Property
   * initializers run top to bottom.
   */
  private val labelBaselineInRow = topPadding + ringSize + labelTopGap - labelPaint.fontMetrics.ascent
  /**
   * topPadding is added both above the ring and below the label descent.
   */
  private val stripRowHeight = labelBaselineInRow + labelPaint.fontMetrics.descent + topPadding
  // Collapsed dock peek: one value shared by metrics() and the self-ring slide math.
  private val dockPeek = ringSize * STACK_SCALE - stackOverlap
  private val avatarRadiusPx = (ringSize - 2f * (ringStroke + ringHalo)) / 2f
  /**
   * Ascent is negative, so this puts the glyph tops labelTopGap below the ring's bottom edge.
   */
  private val labelGapBelow = labelTopGap - labelPaint.fontMetrics.ascent

  private companion object {
    private const val FAN_FRACTION = 0.08f
    private const val OVERSHOOT_MAX = 1.25f
    private const val OWN_MAX_COLLAPSE = 0.5f
    private const val PRESS_SCALE = 0.92f
    private const val PRESS_DOWN_MS = 90L
    private const val PRESS_UP_MS = 350L
    private const val PRESS_OVERSHOOT = 3f
    private const val REORDER_DUR_S = 0.15f
    private const val SELF_BADGE_POP = 0.5f
    private const val SHIMMER_PERIOD_MS = 1100L
    private const val STACK_SCALE = 0.41f
  }
}
