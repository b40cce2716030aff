/*
 * Shows one image page of a reels carousel and reports how long it stayed selected. `bind` loads
 * the image at a size fitted to the item width, and it starts or flushes a visibility timer.
 * `updateSelection` and `onRecycled` also drive that timer. `onRecycled` flushes the timer before
 * it clears the image request. A double tap inside the zoomable root sends a like and then the
 * window coordinates for the like animation to the carousel listener.
 */
package org.elvefen.reels.view.holders

import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.bumptech.glide.RequestManager
import org.elvefen.domain.model.Media
import org.elvefen.domain.model.sourceSize
import org.elvefen.domain.model.getThumbnailUrl
import org.elvefen.domain.model.getUrlPath
import org.elvefen.media.view.carousel.OnCarouselListener
import org.elvefen.media.view.holders.MediaViewHolder
import org.elvefen.media.view.image.ProgressiveImageView
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.ZoomableFrameLayout

class ReelsImageViewHolder(
    itemView: View,
    private val requestManager: RequestManager,
) : MediaViewHolder(itemView) {

    /**
     * Width is read on each use; before the view is laid out, the display width is used instead.
     */
    private val itemWidth: Int
        get() = itemView.width.takeIf { it > 0 } ?: itemView.resources.displayMetrics.widthPixels

    private val rootView: ZoomableFrameLayout = itemView.findViewById(R.id.root)
    private val progressiveImage: ProgressiveImageView = itemView.findViewById(R.id.reels_image)

    /**
     * Start of the current visible span on the elapsedRealtime clock; 0 means no span is open.
     */
    private var visibleStartElapsedMs: Long = 0L

    /**
     * Throws if the base class has no carousel listener when a double tap or a flush happens.
     */
    private val listener: OnCarouselListener get() = carouselListener!!

    /**
     * Reused on every double tap, so no new array or Rect is allocated per gesture.
     */
    private val tmpLoc = IntArray(2)
    private val tmpBounds = Rect()

    private val gestureListener = object : ZoomableFrameLayout.GestureListener {
        override fun onDoubleTap(e: MotionEvent) {
            listener.onLike()

            // Converts the tap from view-local to window coordinates. Example: a view at window
            // (0, 300) tapped at (200, 50) gives (200, 350).
            itemView.getLocationInWindow(tmpLoc)
            val x = tmpLoc[0] + e.x
            val y = tmpLoc[1] + e.y
            // Taps on the right half tilt the animation to the right and taps on the left half
            // tilt it to the left.
            val rotation = if (e.x > itemView.width / 2) 20f else -20f
            tmpBounds.set(
                tmpLoc[0],
                tmpLoc[1],
                tmpLoc[0] + itemView.width,
                tmpLoc[1] + itemView.height
            )
            listener.onLikeAnimation(x, y, rotation, tmpBounds)
        }

        override fun onSingleTap() {}
    }

    init {
        rootView.setGestureListener(gestureListener)
    }

    override val type: Int = 1

    override fun bind(media: Media, selected: Boolean) {
        val (outW, outH) = computeOverrideSize(media)
        progressiveImage.load(
            url = media.getUrlPath(),
            thumbnailUrl = media.getThumbnailUrl(),
            overrideWidth = outW,
            overrideHeight = outH,
            requestManager = requestManager,
        )
        // Rebinding an unselected holder closes any span that was still open from its previous
        // selected state.
        if (selected) startVisibilityTracking() else flushVisibleDelta()
    }

    override fun updateSelection(selected: Boolean) {
        if (selected) startVisibilityTracking() else flushVisibleDelta()
    }

    override fun onRecycled(holder: MediaViewHolder?) {
        flushVisibleDelta()
        // The delta is flushed first, so watch time is reported before the image is cleared.
        progressiveImage.clear(requestManager)
    }

    private fun startVisibilityTracking() {
        // A span that is already open is kept, so repeated selection calls do not reset its start
        // time.
        if (visibleStartElapsedMs == 0L) {
            visibleStartElapsedMs = SystemClock.elapsedRealtime()
        }
    }

    private fun flushVisibleDelta() {
        if (visibleStartElapsedMs == 0L) return
        val delta = (SystemClock.elapsedRealtime() - visibleStartElapsedMs)
        // The start is reset before reporting, so a second flush without a new start reports
        // nothing.
        visibleStartElapsedMs = 0L
        if (delta > 0L) {
            listener.onPlayingDelta(deltaMs = delta, contentDurationMs = null)
        }
    }

    private fun computeOverrideSize(media: Media): Pair<Int, Int> {
        // With no known source size, a square the width of the item is requested.
        val src = media.sourceSize() ?: return itemWidth to itemWidth

        val srcW = src.first
        val srcH = src.second

        // The height keeps the source aspect ratio. Example: item width 1080 and source 2160×3840
        // give a scale of 0.5 and an output of 1080×1920.
        val scale = itemWidth.toFloat() / srcW.toFloat()
        val outH = (srcH * scale).toInt()

        return itemWidth to outH
    }
}
