package org.thoughtcrime.securesms.avatar.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import org.thoughtcrime.securesms.contacts.avatars.GeneratedContactPhoto
import org.thoughtcrime.securesms.conversation.colors.AvatarColor
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.util.ViewUtil

/**
 * A round avatar with an optional story ring around it (stands in for the missing host class).
 * The ring shows when the user has stories: coloured while one is unseen, grey once all are seen,
 * and faint while the stories load.
 */
class AvatarView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

  /** The round image itself; Glide loads avatars into it. */
  val imageView: ImageView = AppCompatImageView(context).apply {
    scaleType = ImageView.ScaleType.CENTER_CROP
  }

  private val ringWidth = ViewUtil.dpToPx(context, 2).toFloat()
  private val ringGap = ViewUtil.dpToPx(context, 2)
  private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = ringWidth }

  private var hasStories = false
  private var hasUnseen = false
  private var isLoading = false

  init {
    setWillNotDraw(false)
    addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  /** Where the avatar image is on the screen (the start rect of the story-open animation). */
  val avatarImageScreenRect: Rect
    get() {
      val location = IntArray(2)
      imageView.getLocationOnScreen(location)
      return Rect(location[0], location[1], location[0] + imageView.width, location[1] + imageView.height)
    }

  fun setImage(drawable: Drawable?) {
    Glide.with(imageView).clear(imageView)
    imageView.setImageDrawable(drawable)
  }

  /**
   * Shows the avatar at [avatarUrl]; without one (or while it loads, or when it fails) the
   * avatar made from [name] in the user's avatar colour.
   */
  fun displayProfileAvatarLink(name: String?, userId: String, avatarUrl: String?) {
    val color = runCatching { AvatarColor.valueOf(SignalStore.settings().getUserAvatarIfExist(userId)) }.getOrDefault(AvatarColor.UNKNOWN)
    val fallback = GeneratedContactPhoto(name.orEmpty(), org.thoughtcrime.securesms.R.drawable.avatar_fallback_host, width.coerceAtLeast(1))
      .asSmallDrawable(context, color, false)
    if (avatarUrl.isNullOrBlank()) {
      setImage(fallback)
    } else {
      Glide.with(imageView)
        .load(avatarUrl)
        .placeholder(fallback)
        .error(fallback)
        .circleCrop()
        .into(imageView)
    }
  }

  /** Sets the story ring: shown when [hasStories], coloured when [hasUnseen], faint while [isLoading]. */
  fun setLinkStoryRing(hasStories: Boolean, hasUnseen: Boolean, isLoading: Boolean) {
    this.hasStories = hasStories
    this.hasUnseen = hasUnseen
    this.isLoading = isLoading
    val inset = if (hasStories) (ringWidth + ringGap).toInt() else 0
    (imageView.layoutParams as LayoutParams).setMargins(inset, inset, inset, inset)
    imageView.requestLayout()
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (!hasStories) return
    ringPaint.color = when {
      isLoading -> RING_LOADING
      hasUnseen -> RING_UNSEEN
      else -> RING_SEEN
    }
    val radius = (minOf(width, height) - ringWidth) / 2f
    canvas.drawCircle(width / 2f, height / 2f, radius, ringPaint)
  }

  private companion object {
    val RING_UNSEEN = Color.rgb(0x2C, 0x6B, 0xED)
    val RING_SEEN = Color.rgb(0xB9, 0xB9, 0xB9)
    val RING_LOADING = Color.argb(0x66, 0x2C, 0x6B, 0xED)
  }
}
