package org.elvefen.stories_v2.ring

import android.content.Context
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import kotlin.jvm.JvmStatic
import org.thoughtcrime.securesms.R

/** Chat-list avatar story ring. */
object ChatListStoryRing {
  /** Draws the chat-row story ring (brand gradient unseen / seen ring color otherwise). */
  private val painter = StoryRingPainter()
  private var configured = false
  private var strokePx = 0f
  private var haloPx = 0f

  /**
   * Draw the chat-list avatar story ring around an avatar of the given radius. Handles one-time
   * configuration.
   */
  @JvmStatic
  fun draw(canvas: Canvas, context: Context, cx: Float, cy: Float, avatarRadiusPx: Float, unseen: Boolean) {
    // Sizes and colors come from the first context passed in; later calls reuse them.
    if (!configured) {
      val density = context.resources.displayMetrics.density
      strokePx = 2f * density
      haloPx = 2.5f * density
      painter.configure(
        strokePx,
        ContextCompat.getColor(context, R.color.story_tray_brand_top),
        ContextCompat.getColor(context, R.color.story_tray_brand_bot),
        ContextCompat.getColor(context, R.color.story_tray_seen_ring)
      )
      configured = true
    }
    // The stroke is centred on this radius, so its inner edge sits halo px outside the avatar. At
    // density 2 with radius 40: 40 + 5 + 4/2 = 47.
    val ringRadius = avatarRadiusPx + haloPx + strokePx / 2f
    painter.draw(canvas, cx, cy, ringRadius, if (unseen) 0f else 1f, false)
  }
}
