/*
 * Turns top overscroll of a bound RecyclerView into a pull-to-refresh gesture shown by a floating
 * circular spinner. attach() adds the spinner to the root layout once, and setEnabled() and
 * bindScrollSource() together decide when the custom EdgeEffectFactory sits on the list. TopPull
 * adds drag distance to pullPx, and drawPull() and applyOffset() then move the list, the optional
 * strip and the spinner. On release the gesture either starts a refresh or animates back to zero.
 * After onRefresh the caller is expected to call finishRefreshing(); a delayed guard ends the
 * refresh otherwise.
 */
package org.elvefen.stories_v2.tray

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EdgeEffect
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import org.thoughtcrime.securesms.R

class StoryPullRefresh(private val root: ConstraintLayout) {

  var onRefresh: (() -> Unit)? = null
  /**
   * Receives each offset applied to the list so another view can move in step; detach() clears it.
   */
  var translateStrip: ((Float) -> Unit)? = null

  private val context: Context = root.context
  private val density = context.resources.displayMetrics.density
  private val toolbarHeightPx = context.resources.getDimension(R.dimen.signal_m3_toolbar_height)
  /**
   * At density 2 these give a 168px trigger, a 300px cap and a 128px resting push.
   */
  private val triggerPx = TRIGGER_DP * density
  private val maxPx = MAX_DP * density
  private val restPushPx = REST_PUSH_DP * density
  private val sizePx = (SIZE_DP * density).toInt()

  private val progress: CircularProgressDrawable = CircularProgressDrawable(context).apply {
    setStyle(CircularProgressDrawable.DEFAULT)
    setStrokeWidth(STROKE_DP * density)
    setCenterRadius(CENTER_DP * density)
    setColorSchemeColors(ContextCompat.getColor(context, R.color.signal_accent_primary))
  }

  private val spinner: ImageView = ImageView(context).also {
    it.id = View.generateViewId()
    it.scaleType = ImageView.ScaleType.CENTER
    it.setImageDrawable(progress)
    it.background = GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(ContextCompat.getColor(it.context, R.color.signal_background_primary))
    }
    it.elevation = ELEV_DP * density
    it.translationZ = ELEV_DP * density
    it.alpha = 0f
  }

  private var attached = false
  /**
   * Gates both installing the factory and whether TopPull reacts to pulls at all.
   */
  private var enabled = false
  private var boundRv: RecyclerView? = null
  /**
   * The list that currently carries the factory; it can differ from boundRv until enabled is true.
   */
  private var installedRv: RecyclerView? = null

  private var pullPx = 0f
  /**
   * The last offset applied, used as the start point for every animation.
   */
  private var offsetPx = 0f
  private var refreshing = false
  private var statusBarTop = 0f
  private var offsetAnim: ValueAnimator? = null

  // Ends a refresh that the caller never finished.
  private val stuckGuard = Runnable { finishRefreshing() }

  fun attach() {
    // Prevents adding the spinner to the root twice.
    if (attached) return
    attached = true
    root.addView(spinner, ConstraintLayout.LayoutParams(sizePx, sizePx).apply {
      topToTop = ConstraintLayout.LayoutParams.PARENT_ID
      startToStart = ConstraintLayout.LayoutParams.PARENT_ID
      endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
    })
    ViewCompat.setOnApplyWindowInsetsListener(spinner) { _, insets ->
      statusBarTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top.toFloat()
      // Reapplies the current offset so the spinner's base follows the new status bar inset.
      applyOffset(offsetPx)
      insets
    }
    applyOffset(0f)
  }

  fun detach() {
    restoreFactory()
    cancelRefresh()
    translateStrip = null
    onRefresh = null
  }

  fun setEnabled(value: Boolean) {
    if (enabled == value) return
    enabled = value
    // Disabling also snaps the list and spinner back without animation.
    if (value) installFactory() else { restoreFactory(); cancelRefresh() }
  }

  fun bindScrollSource(recyclerView: RecyclerView) {
    if (boundRv === recyclerView) return
    // Clears the shift on the previous list before switching.
    boundRv?.translationY = 0f
    boundRv = recyclerView
    if (enabled) installFactory()
  }

  fun finishRefreshing() {
    // No-op outside a refresh, so a late call from stuckGuard or the caller does nothing.
    if (!refreshing) return
    refreshing = false
    spinner.removeCallbacks(stuckGuard)
    settleBack()
  }

  private fun installFactory() {
    val rv = boundRv ?: return
    if (installedRv === rv) return
    // Gives the previously installed list the default factory back before taking over the new one.
    restoreFactory()
    // Edge effects are needed even when the content does not fill the list.
    rv.overScrollMode = View.OVER_SCROLL_ALWAYS
    rv.edgeEffectFactory = factory
    installedRv = rv
  }

  private fun restoreFactory() {
    installedRv?.edgeEffectFactory = RecyclerView.EdgeEffectFactory()
    installedRv = null
  }

  private val factory = object : RecyclerView.EdgeEffectFactory() {
    override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
      return if (direction == RecyclerView.EdgeEffectFactory.DIRECTION_TOP) TopPull(view)
      else super.createEdgeEffect(view, direction)
    }
  }

  // Top edge effect that turns overscroll into the pull offset instead of drawing a glow.
  inner class TopPull(private val rv: RecyclerView) : EdgeEffect(context) {
    override fun onPull(deltaDistance: Float) = onPull(deltaDistance, 0.5f)
    override fun onPull(deltaDistance: Float, displacement: Float) {
      if (!enabled || refreshing) return
      offsetAnim?.cancel()
      // Example: delta 0.1 on a 1000px list adds 0.1 × 1000 × 0.55 = 55px, then the total is
      // clamped to 0..maxPx.
      pullPx = (pullPx + deltaDistance * rv.height * RESISTANCE).coerceIn(0f, maxPx)
      drawPull()
    }
    override fun onRelease() {
      // pullPx of zero means no drag happened.
      if (!enabled || refreshing || pullPx == 0f) return
      if (pullPx >= triggerPx) trigger() else settleBack()
      pullPx = 0f
    }
    /**
     * Draws no glow; isFinished() returning true tells RecyclerView there is nothing left to
     * animate.
     */
    override fun draw(canvas: Canvas): Boolean = false
    override fun onAbsorb(velocity: Int) = Unit
    override fun isFinished(): Boolean = true
  }

  private fun drawPull() {
    // Example: 84px pulled against a 168px trigger gives 0.5, so trim is 0.4, rotation 0.125 and
    // alpha 0.5.
    val fraction = (pullPx / triggerPx).coerceIn(0f, 1f)
    progress.setArrowEnabled(true)
    progress.setStartEndTrim(0f, MAX_ARROW * fraction)
    progress.setProgressRotation(ROTATION_MAX * fraction)
    progress.setArrowScale(fraction)
    spinner.alpha = fraction
    applyOffset(pullPx)
  }

  private fun applyOffset(offset: Float) {
    offsetPx = offset
    boundRv?.translationY = offset
    translateStrip?.invoke(offset)
    // Centres the spinner at half the offset below the toolbar. For example, a 48 inset, 112
    // toolbar, 128 offset and 80 size give 48 + 112 + 64 − 40 = 184.
    spinner.translationY = topBase() + offset / 2f - sizePx / 2f
  }

  private fun topBase(): Float = statusBarTop + toolbarHeightPx

  private fun trigger() {
    refreshing = true
    progress.setArrowEnabled(false)
    progress.start()
    spinner.removeCallbacks(stuckGuard)
    // Removing the guard first keeps only one pending on the spinner's queue.
    spinner.postDelayed(stuckGuard, MAX_REFRESH_MS)
    // Keeps the list pushed down by restPushPx for the whole refresh.
    animateOffset(from = offsetPx, to = restPushPx, fromAlpha = spinner.alpha, toAlpha = 1f)
    // Runs after refreshing is set, so a synchronous finishRefreshing() settles back.
    onRefresh?.invoke()
  }

  private fun settleBack() {
    animateOffset(from = offsetPx, to = 0f, fromAlpha = spinner.alpha, toAlpha = 0f) {
      progress.stop()
    }
  }

  private fun cancelRefresh() {
    refreshing = false
    pullPx = 0f
    spinner.removeCallbacks(stuckGuard)
    // Snaps to zero instead of animating.
    offsetAnim?.cancel()
    applyOffset(0f)
    spinner.alpha = 0f
    progress.stop()
  }

  private fun animateOffset(
    from: Float,
    to: Float,
    fromAlpha: Float,
    toAlpha: Float,
    onEnd: (() -> Unit)? = null
  ) {
    // Only one animator drives the offset at a time.
    offsetAnim?.cancel()
    offsetAnim = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = SETTLE_MS
      interpolator = DecelerateInterpolator()
      addUpdateListener {
        val t = it.animatedValue as Float
        applyOffset(from + (to - from) * t)
        spinner.alpha = fromAlpha + (toAlpha - fromAlpha) * t
      }
      if (onEnd != null) addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) { onEnd() }
      })
      start()
    }
  }

  companion object {
    private const val TRIGGER_DP = 84f
    private const val MAX_DP = 150f
    private const val REST_PUSH_DP = 64f
    private const val SIZE_DP = 40f
    private const val CENTER_DP = 8f
    private const val STROKE_DP = 2.75f
    private const val ELEV_DP = 6f
    private const val RESISTANCE = 0.55f
    private const val SETTLE_MS = 240L
    private const val MAX_REFRESH_MS = 12_000L
    private const val MAX_ARROW = 0.8f
    private const val ROTATION_MAX = 0.25f
  }
}
