package org.elvefen.posts_v2.view.holders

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

class PostImageViewHolder(
    itemView: View,
    private val requestManager: RequestManager
) : MediaViewHolder(itemView) {

    private val rootView: ZoomableFrameLayout = itemView.findViewById(R.id.root)
    private val progressiveImage: ProgressiveImageView = itemView.findViewById(R.id.post_image)

    // Accumulates onscreen-elapsed time for this image.
    // Started when selected, flushed when unselected or recycled.
    private var visibleStartElapsedMs: Long = 0L

    // Reused across double-tap callbacks.
    private val tmpLoc = IntArray(2)
    private val tmpBounds = Rect()

    /** Carousel listener of this holder; must be set before use. */
    private val listener: OnCarouselListener get() = carouselListener!!

    /**
     * Read on each use, so it follows the holder's current laid-out width.
     */
    private val itemWidth: Int get() = itemView.width

    private val gestureListener = object : ZoomableFrameLayout.GestureListener {
        override fun onSingleTap() {
            // Single taps are ignored.
        }

        override fun onDoubleTap(e: MotionEvent) {
            // The like is reported before the animation request.
            listener.onLike()
            // Convert the local tap point to window coordinates.
            itemView.getLocationInWindow(tmpLoc)
            val windowX = tmpLoc[0] + e.x
            val windowY = tmpLoc[1] + e.y
            // A tap on the right half gives 20 and one on the left half gives -20. A tap exactly
            // at the middle counts as left.
            val rand = if (e.x > itemView.width / 2) 20f else -20f
            // Holder bounds in window coordinates, the same frame as windowX and windowY.
            tmpBounds.set(
                tmpLoc[0], tmpLoc[1],
                tmpLoc[0] + itemView.width,
                tmpLoc[1] + itemView.height
            )
            listener.onLikeAnimation(windowX, windowY, rand, tmpBounds)
        }
    }

    init {
        rootView.gestureListener = gestureListener
    }

    override fun bind(media: Media, selected: Boolean) {
        val (width, height) = computeOverrideSize(media)
        progressiveImage.load(
            url = media.getUrlPath(),
            thumbnailUrl = media.getThumbnailUrl(),
            overrideWidth = width,
            overrideHeight = height,
            requestManager = requestManager
        )
        // Binding an unselected item ends any tracking still running from a previous bind.
        if (selected) startVisibilityTracking() else flushVisibleDelta()
    }

    override fun updateSelection(selected: Boolean) {
        if (selected) startVisibilityTracking() else flushVisibleDelta()
    }

    override fun onRecycled(holder: MediaViewHolder?) {
        flushVisibleDelta()
        progressiveImage.clear(requestManager)
    }

    private fun startVisibilityTracking() {
        // 0L means not tracking. Only the first select sets the start, so repeated selects don't
        // restart the timer.
        if (visibleStartElapsedMs == 0L) visibleStartElapsedMs = SystemClock.elapsedRealtime()
    }

    private fun flushVisibleDelta() {
        if (visibleStartElapsedMs == 0L) return
        val delta = SystemClock.elapsedRealtime() - visibleStartElapsedMs
        // Reset before reporting, so a second flush without a new start reports nothing.
        visibleStartElapsedMs = 0L
        if (delta > 0) listener.onPlayingDelta(delta, null)
    }

    /**
     * Aspect-preserving sizing: the image always renders at the full
     * carousel-cell width, with height computed from the source aspect ratio.
     * Falls back to a square cell when no source size is known.
     */
    private fun computeOverrideSize(media: Media): Pair<Int, Int> {
        val (w, h) = media.sourceSize() ?: return itemWidth to itemWidth
        // For example, itemWidth 1080 and source 1920x1080 give scale 0.5625 and height 607,
        // truncated from 607.5.
        val scale = itemWidth.toFloat() / w
        val outHeight = (h * scale).toInt()
        return itemWidth to outHeight
    }

    override val type: Int
        get() = 1
}
