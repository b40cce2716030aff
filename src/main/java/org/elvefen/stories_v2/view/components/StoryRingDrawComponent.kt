package org.elvefen.stories_v2.view.components

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.RequestManager
import org.elvefen.media.view.components.AvatarDrawComponent
import org.elvefen.stories_v2.ring.StoryRingPainter

/**
 * One ring of the stories tray drawn straight onto the tray's canvas: the avatar (or a
 * placeholder disc with a glyph), the story ring around it, and the upload state of the self ring
 * (progress arc, spinner, failure ring, "add" badge).
 *
 * [configure] sets sizes and colours once; [bind] sets what the ring shows; [draw] paints it
 * centred at a point, scaled and faded. [onChangedListener] is called whenever the ring needs a
 * new frame (avatar loaded, spinner turning).
 */
class StoryRingDrawComponent {

  var requestManager: RequestManager? = null
    set(value) {
      field = value
      value?.let { avatar.setRequestManager(it) }
    }

  var onChangedListener: (() -> Unit)? = null

  /** Spins the ring while the author's stories are being opened. */
  var loading: Boolean = false
    set(value) {
      if (field == value) return
      field = value
      onChangedListener?.invoke()
    }

  private val avatar = AvatarDrawComponent().apply { setOnChangedListener { onChangedListener?.invoke() } }
  private val painter = StoryRingPainter()
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
  }
  private val arcBounds = RectF()

  private var ringSize = 0f
  private var ringStroke = 0f
  private var ringHalo = 0f
  private var brandTop = 0
  private var brandBot = 0
  private var seenRing = 0
  private var errorColor = 0
  private var placeholderColor = 0
  private var placeholderFg = 0
  private var placeholderGlyph: Drawable? = null

  private var avatarUrl: String? = null
  private var unseen = false
  private var showBorder = true
  private var spinnerProgress: Float? = null
  private var spinnerIndeterminate = false
  private var showAdd = false
  private var failed = false

  fun configure(
    ringSize: Float,
    ringStroke: Float,
    ringHalo: Float,
    brandTop: Int,
    brandBot: Int,
    seenRing: Int,
    errorColor: Int,
    avatarPlaceholder: Int,
    placeholderGlyph: Drawable?,
    avatarPlaceholderFg: Int
  ) {
    this.ringSize = ringSize
    this.ringStroke = ringStroke
    this.ringHalo = ringHalo
    this.brandTop = brandTop
    this.brandBot = brandBot
    this.seenRing = seenRing
    this.errorColor = errorColor
    this.placeholderColor = avatarPlaceholder
    this.placeholderFg = avatarPlaceholderFg
    // A mutated copy, so tinting it does not tint the shared drawable of other views.
    this.placeholderGlyph = placeholderGlyph?.constantState?.newDrawable()?.mutate()?.also {
      DrawableCompat.setTint(it, avatarPlaceholderFg)
    }
    painter.configure(ringStroke, brandTop, brandBot, seenRing)
    avatar.setRadius(avatarRadius().toInt())
    avatar.measure()
  }

  fun bind(
    avatarUrl: String?,
    unseen: Boolean,
    showBorder: Boolean,
    spinnerProgress: Float?,
    spinnerIndeterminate: Boolean,
    showAdd: Boolean,
    failed: Boolean
  ) {
    this.avatarUrl = avatarUrl
    this.unseen = unseen
    this.showBorder = showBorder
    this.spinnerProgress = spinnerProgress
    this.spinnerIndeterminate = spinnerIndeterminate
    this.showAdd = showAdd
    this.failed = failed
    avatar.loadImage(avatarUrl)
  }

  /**
   * Paints the ring centred at ([cx], [cy]). [scale] scales the whole ring, [alpha] fades all of
   * it; [strokeAlpha] and [ringAlpha] fade only the ring stroke. With [showAvatar] false only the
   * ring is drawn (the avatar is flying elsewhere).
   */
  fun draw(
    canvas: Canvas,
    cx: Float,
    cy: Float,
    scale: Float,
    alpha: Float,
    strokeAlpha: Float = 1f,
    ringAlpha: Float = 1f,
    showAvatar: Boolean
  ) {
    if (alpha <= 0f || scale <= 0f) return
    canvas.save()
    canvas.scale(scale, scale, cx, cy)
    val alphaInt = (alpha.coerceIn(0f, 1f) * 255f).toInt()
    if (showAvatar) drawAvatar(canvas, cx, cy, alphaInt)

    val radius = ringSize / 2f - ringStroke / 2f
    val strokeFade = alpha * strokeAlpha * ringAlpha
    val progress = spinnerProgress
    var animating = false
    when {
      failed -> drawStroke(canvas, cx, cy, radius, errorColor, strokeFade, 360f)
      progress != null && !spinnerIndeterminate -> {
        drawStroke(canvas, cx, cy, radius, seenRing, strokeFade, 360f)
        drawStroke(canvas, cx, cy, radius, brandTop, strokeFade, 360f * progress.coerceIn(0f, 1f))
      }
      showBorder || spinnerIndeterminate || loading ->
        animating = painter.draw(
          canvas, cx, cy, radius,
          seenFraction = if (unseen) 0f else 1f,
          loading = spinnerIndeterminate || loading,
          alpha = strokeFade
        )
    }
    if (showAdd) drawAddBadge(canvas, cx, cy, alphaInt)
    canvas.restore()
    if (animating) onChangedListener?.invoke()
  }

  fun recycle() {
    avatar.recycle()
    avatarUrl = null
    loading = false
  }

  private fun avatarRadius(): Float = (ringSize / 2f - ringStroke - ringHalo).coerceAtLeast(0f)

  private fun drawAvatar(canvas: Canvas, cx: Float, cy: Float, alpha: Int) {
    if (avatar.hasBitmap()) {
      avatar.drawCentered(canvas, cx, cy, alpha, drawBorder = false)
      return
    }
    val r = avatarRadius()
    fillPaint.color = placeholderColor
    fillPaint.alpha = (android.graphics.Color.alpha(placeholderColor) * alpha) / 255
    canvas.drawCircle(cx, cy, r, fillPaint)
    placeholderGlyph?.let { glyph ->
      val half = r * GLYPH_FRACTION
      glyph.setBounds((cx - half).toInt(), (cy - half).toInt(), (cx + half).toInt(), (cy + half).toInt())
      glyph.alpha = alpha
      glyph.draw(canvas)
    }
  }

  private fun drawStroke(canvas: Canvas, cx: Float, cy: Float, radius: Float, color: Int, alpha: Float, sweep: Float) {
    if (alpha <= 0f || sweep <= 0f) return
    strokePaint.strokeWidth = ringStroke
    strokePaint.color = color
    strokePaint.alpha = (alpha.coerceIn(0f, 1f) * 255f).toInt()
    arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius)
    canvas.drawArc(arcBounds, -90f, sweep, false, strokePaint)
  }

  /** Brand disc with a white plus at the lower right of the avatar. */
  private fun drawAddBadge(canvas: Canvas, cx: Float, cy: Float, alpha: Int) {
    val badgeRadius = ringSize * ADD_BADGE_FRACTION
    val offset = (ringSize / 2f - badgeRadius) * 0.92f
    val bx = cx + offset * DIAGONAL
    val by = cy + offset * DIAGONAL
    fillPaint.color = android.graphics.Color.WHITE
    fillPaint.alpha = alpha
    canvas.drawCircle(bx, by, badgeRadius + ringStroke, fillPaint)
    fillPaint.color = brandTop
    fillPaint.alpha = alpha
    canvas.drawCircle(bx, by, badgeRadius, fillPaint)
    strokePaint.color = android.graphics.Color.WHITE
    strokePaint.alpha = alpha
    strokePaint.strokeWidth = badgeRadius * 0.28f
    val arm = badgeRadius * 0.5f
    canvas.drawLine(bx - arm, by, bx + arm, by, strokePaint)
    canvas.drawLine(bx, by - arm, bx, by + arm, strokePaint)
  }

  private companion object {
    const val GLYPH_FRACTION = 0.55f
    const val ADD_BADGE_FRACTION = 0.16f
    const val DIAGONAL = 0.7071f
  }
}
