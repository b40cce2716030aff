/*
 * Draws a full-window overlay: a dimmed backdrop, then a rounded card holding the captured ring
 * bitmap and its ellipsized name, placed where the ring sits on screen, with a vertical menu card
 * just below it. Menu rows are built in init. onLayout turns the ring's screen rect into window
 * coordinates to place the menu, and onDraw repeats that conversion for the card. The shared scrim
 * value, driven by animateScrim, sets both the dim level and the card's alpha. recycle cancels all
 * animations and frees the bitmap, and detaching from the window runs it.
 */
package org.elvefen.stories_v2.tray

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.R
import com.google.android.material.color.MaterialColors

import kotlin.math.max

/**
 * Full-window overlay showing the captured story ring on a name card, with a popup menu below it.
 */
@SuppressLint("ViewConstructor")
internal class OverlayView(
  context: Context,
  ringBitmap: Bitmap,
  ringScreenRect: Rect,
  name: String,
  items: List<StoryRingMenuItem>,
  private val onDismissRequest: () -> Unit
) : FrameLayout(context) {

  /** Captured ring bitmap; released in [recycle]. */
  private var ring: Bitmap? = ringBitmap

  /** Size of the ring bitmap. */
  private val ringW = ringBitmap.width
  /**
   * Captured once here, so layout, drawing and ellipsizing never read the size from the bitmap
   * itself.
   */
  private val ringH = ringBitmap.height

  /** Ring bounds in screen coordinates. */
  private val ringRect = Rect(ringScreenRect)
  /**
   * Shared scratch buffer for getLocationOnScreen in both onLayout and onDraw, so no array is
   * allocated per frame.
   */
  private val locBuf = IntArray(2)

  /**
   * Set in init to the name truncated to the ring's width.
   */
  private val label: CharSequence

  /** Drives [scrim]. */
  private var animator: ValueAnimator? = null

  /**
   * Theme colours are resolved once; the third argument is used when the attribute is missing.
   */
  private val surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE)
  private val onSurface = MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK)
  private val onSurfaceVariant = MaterialColors.getColor(context, R.attr.colorOnSurfaceVariant, onSurface)

  // Ring bitmap and name card.
  private val contentPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
  /**
   * Its alpha is overwritten on every onDraw to follow scrim.
   */
  private val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = surfaceColor }

  private val namePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    color = onSurface
    textSize = context.resources.getDimension(org.thoughtcrime.securesms.R.dimen.story_tray_label_size)
    textAlign = Paint.Align.CENTER
  }
  /**
   * Reused each frame to hold the name card bounds.
   */
  private val ringCard = RectF()

  private val cardPadH = dp(12f) // horizontal padding of the name card beyond ring/text width
  private val cardPadV = dp(10f) // vertical padding of the name card above the ring / below the text
  private val nameGap = dp(6f) // gap between the ring square and the name text
  private val cardRadius = dp(16f)
  private val menuGap = dp(10f) // ring/name → menu card
  private val edgeMargin = dp(10f) // screen-edge margin for the menu

  private val menuCard: LinearLayout

  init {
    // For example, with a ring 100 px wide, a name wider than 100 px at label size is cut and ends
    // in an ellipsis.
    label = TextUtils.ellipsize(name, namePaint, ringW.toFloat(), TextUtils.TruncateAt.END)
    menuCard = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      background = GradientDrawable().apply {
        cornerRadius = dp(14f)
        setColor(surfaceColor)
      }
      // Clipping to the rounded background's outline keeps row ripples inside the 14dp corners.
      clipToOutline = true
      elevation = dp(6f)
      for (item in items) addView(buildRow(item))
    }
    // FrameLayout skips onDraw by default, and this view paints the scrim, card and ring there.
    setWillNotDraw(false)
    isClickable = true
    addView(menuCard, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
  }

  // region Menu rows
  private fun buildRow(item: StoryRingMenuItem): View {
    // Each row holds an icon, a label stretched by weight 1, and a trailing lock icon when the
    // item is locked.
    return LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      minimumWidth = dp(210f).toInt()
      setPadding(dp(16f).toInt(), dp(12f).toInt(), dp(16f).toInt(), dp(12f).toInt())
      isClickable = true
      background = rippleBackground()
      // The item's action runs before the dismiss request.
      setOnClickListener {
        item.action()
        onDismissRequest()
      }
      addView(ImageView(context).apply {
        setImageResource(item.icon)
        imageTintList = ColorStateList.valueOf(onSurfaceVariant)
        layoutParams = LinearLayout.LayoutParams(dp(20f).toInt(), dp(20f).toInt())
      })
      addView(TextView(context).apply {
        text = item.label
        setTextColor(onSurface)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
          marginStart = dp(14f).toInt()
        }
      })
      // A locked row still runs its action on click; locking only adds the icon.
      if (item.locked) {
        addView(ImageView(context).apply {
          setImageResource(org.thoughtcrime.securesms.R.drawable.ic_lock_16)
          imageTintList = ColorStateList.valueOf(onSurfaceVariant)
          layoutParams = LinearLayout.LayoutParams(dp(16f).toInt(), dp(16f).toInt()).apply {
            marginStart = dp(10f).toInt()
          }
        })
      }
    }
  }

  private fun rippleBackground(): Drawable? {
    // Resolves the theme's selectable background, which may be null, and recycles the TypedArray
    // at once.
    val attr = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
    val drawable = attr.getDrawable(0)
    attr.recycle()
    return drawable
  }
  // endregion

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    // The superclass places menuCard at the top-left first; it is moved below.
    super.onLayout(changed, left, top, right, bottom)
    getLocationOnScreen(locBuf)
    val ringWinCenterX = ringRect.exactCenterX() - locBuf[0];
    val ringWinCenterY = ringRect.exactCenterY() - locBuf[1];

    // Menu top is the bottom of the name card plus menuGap. Example: ring center 300, ringH 100,
    // gap 6, ascent -14, descent 4, padV 10, menuGap 10 gives 300+50+6+14+4+10+10 = 394.
    val yFromName = ringWinCenterY + ringH / 2f + nameGap - namePaint.fontMetrics.ascent + namePaint.fontMetrics.descent + cardPadV + menuGap
    val mW = menuCard.measuredWidth
    // The menu starts 6dp left of the ring center and is clamped to the edge margins. Example at
    // density 3: width 1080, mW 600 gives the range 30..450, so a center of 900 (882) becomes 450.
    val menuX = (ringWinCenterX - dp(6f)).toInt().coerceIn(edgeMargin.toInt(), (width - mW - edgeMargin).toInt())
    menuCard.layout(menuX, yFromName.toInt(), menuX + menuCard.measuredWidth, yFromName.toInt() + menuCard.measuredHeight)
  }

  fun animateIn() {
    animateScrim(1f, ANIM_MS, null)
    // Menu unfolds downward from its top-left corner.
    menuCard.pivotX = 0f
    menuCard.pivotY = 0f
    menuCard.scaleY = 0f
    menuCard.alpha = 0f
    menuCard.animate().scaleY(1f).alpha(1f).setDuration(MENU_MS).setInterpolator(DecelerateInterpolator()).start()
    // Rows slide in, staggered.
    for (i in 0 until menuCard.childCount) {
      val row = menuCard.getChildAt(i)
      row.translationY = -dp(6f)
      row.alpha = 0f
      row.animate().translationY(0f).alpha(1f).setStartDelay(ROW_STAGGER_MS * i).setDuration(ROW_MS).start()
    }
  }

  fun animateOut(onEnd: () -> Unit) {
    // Scrim fades out while the menu shrinks and fades.
    animateScrim(0f, ANIM_MS, onEnd)
    // Only the scrim animator carries onEnd; the menu animation runs for the same 150 ms.
    menuCard.animate().scaleY(0.7f).alpha(0f).setDuration(ANIM_MS).start()
  }

  /**
   * Runs from 0 to 1; animateScrim writes it and onDraw reads it.
   */
  private var scrim = 0f

  private fun animateScrim(to: Float, ms: Long, onEnd: (() -> Unit)?) {
    // Cancelling first lets a new fade start from the current scrim value instead of jumping.
    animator?.cancel()
    val anim = ValueAnimator.ofFloat(scrim, to).setDuration(ms)
    anim.interpolator = DecelerateInterpolator()
    // Each frame stores the value and invalidates, which triggers onDraw.
    anim.addUpdateListener { scrim = it.animatedValue as Float; invalidate() }
    if (onEnd != null) {
      anim.addListener(
        object : Animator.AnimatorListener {
          override fun onAnimationStart(a: Animator) {}
          override fun onAnimationRepeat(a: Animator) {}
          override fun onAnimationCancel(a: Animator) {}
          override fun onAnimationEnd(a: Animator) {
            // The platform also calls onAnimationEnd after a cancel, so a cancel from recycle
            // still runs onEnd.
            onEnd.invoke ()
          }

        })
    }
    anim.start()
    animator = anim
  }

  override fun onDraw(canvas: Canvas) {
    // Once recycled, nothing is drawn, not even the scrim.
    val ring = this.ring ?: return

    // Dim scrim, fading in together with the name card.
    canvas.drawColor(Color.argb((DIM_MAX_ALPHA * scrim).toInt(), 0, 0, 0))

    // Recomputed each frame so the card stays over the ring if the window moves.
    getLocationOnScreen(locBuf)
    val cx = ringRect.exactCenterX() - locBuf[0]
    val cy = ringRect.exactCenterY() - locBuf[1]
    val half = ringW / 2f

    // Name card - rounded background behind the ring and the (already ellipsized) name.
    val textTop = cy + ringH / 2f + nameGap - namePaint.fontMetrics.ascent
    val textHalfW = namePaint.measureText(label, 0, label.length) / 2f
    // Example: ring half-width 50, text half-width 40, padding 36 gives a card half-width of 86.
    val cardHalfW = max(half, textHalfW) + cardPadH

    ringCard.set(cx - cardHalfW, cy - ringH / 2f - cardPadV, cx + cardHalfW, textTop + namePaint.fontMetrics.descent + cardPadV)

    // The card, ring and name all fade together with the scrim.
    val alpha = (255 * scrim).toInt()
    cardPaint.alpha = alpha
    canvas.drawRoundRect(ringCard, cardRadius, cardRadius, cardPaint)

    contentPaint.alpha = alpha
    canvas.drawBitmap(ring, cx - half, cy - ringH / 2f, contentPaint)

    namePaint.alpha = alpha
    canvas.drawText(label, 0, label.length, cx, textTop, namePaint)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Any release that no row consumes dismisses; returning true keeps the gesture coming to this
    // view until the release.
    if (event.actionMasked == MotionEvent.ACTION_UP) onDismissRequest()
    return true
  }

  /**
   * Aborts in-flight animations and releases the ring bitmap so late listeners/frames can't touch a
   * torn-down overlay. Idempotent; also called on detach.
   */
  fun recycle() {
    animator?.cancel()
    animator = null
    menuCard.animate().cancel()
    for (i in 0 until menuCard.childCount) menuCard.getChildAt(i).animate().cancel()
    // A second call finds animator and ring already null, so repeated calls do nothing more.
    ring?.recycle()
    ring = null
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Ensures the bitmap is released even when the owner removes the view without calling recycle.
    recycle()
  }

  /**
   * Example: at density 3, 10dp becomes 30 px.
   */
  private fun dp(value: Float): Float = value * resources.displayMetrics.density

  private companion object {
    const val DIM_MAX_ALPHA = 140
    const val ANIM_MS = 150L
    const val MENU_MS = 190L
    const val ROW_MS = 170L
    const val ROW_STAGGER_MS = 18L
  }
}
