/*
 * Shows a post's video inside a carousel item. It loads the thumbnail with Glide, attaches a
 * player from VideoPlayerPool while the item is selected, and fades the thumbnail out once the
 * first frame renders. Callbacks from MediaVideoView drive PlaybackMeasurementTracker, which
 * reports played and buffering deltas to the PostCarouselListener. The allowToPlay flag keeps
 * play-side reporting to the selected item. Selection changes start or stop playback and schedule
 * the mute icon to slide up, onRecycled undoes this state, and double and single taps are
 * forwarded to the listener as a like and a press.
 */
package org.elvefen.posts_v2.view.holders

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.exoplayer2.PlaybackException
import org.elvefen.content_base.playback.PlaybackMeasurementTracker
import org.elvefen.domain.model.Media
import org.elvefen.domain.model.getThumbnailUrl
import org.elvefen.domain.model.url
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.media.view.holders.MediaViewHolder
import org.elvefen.media.view.video.MediaVideoView
import org.elvefen.posts_v2.view.interfaces.PostCarouselListener
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.ZoomableFrameLayout

class PostVideoViewHolder(
    itemView: View,
    private val requestManager: RequestManager,
    private val playerPool: VideoPlayerPool,
) : MediaViewHolder(itemView), MediaVideoView.PlayerListener {
    private val rootView = itemView.findViewById<ZoomableFrameLayout>(R.id.root)
    private val videoView = itemView.findViewById<MediaVideoView>(R.id.post_video)
    private val imageView = itemView.findViewById<AppCompatImageView>(R.id.post_image)
    private val icVolume = itemView.findViewById<AppCompatImageView>(R.id.ic_volume)
    private val retryView = itemView.findViewById<AppCompatImageView>(R.id.retry_video)
    private val showEndFrame = itemView.findViewById<LinearLayout>(R.id.show_end_frame)
    private val btnWatchReels = itemView.findViewById<TextView>(R.id.btn_watch_reels)
    private val btnReplayOnReels = itemView.findViewById<TextView>(R.id.btn_replay)
    private val animAppear =
        AnimationUtils.loadAnimation(itemView.context, R.anim.animation_button_appear)
    /**
     * The lambdas read listener only when the tracker reports, so carouselListener has to be set
     * by then; it is not read while the holder is being built.
     */
    private val playbackMeasurement = PlaybackMeasurementTracker(
        onPlayingDelta = { playedDelta, totalDelta -> listener.onPlayingDelta(playedDelta, totalDelta) },
        onBufferingChanged = { listener.onBuffering(it) },
    )
    private val tmpLoc = IntArray(2)
    private val tmpBounds = Rect()

    /**
     * True only between selection or retry and deselection or recycling; callbacks that start or
     * count playback check it, so late events from a player that moved elsewhere are not counted.
     */
    private var allowToPlay = false
    private var currentMedia: Media? = null

    /**
     * An unchecked cast, so it throws if carouselListener is any other listener type.
     */
    private val listener: PostCarouselListener
        get() = carouselListener as PostCarouselListener

    private val gestureListener = object : ZoomableFrameLayout.GestureListener {
        override fun onDoubleTap(e: MotionEvent) {
            listener.onLike()

            // Converts the tap from item coordinates to window coordinates; an item at window (0,
            // 300) tapped at (100, 50) gives (100, 350).
            itemView.getLocationInWindow(tmpLoc)
            val x = tmpLoc[0] + e.x
            val y = tmpLoc[1] + e.y

            // Integer half width: with width 1080, a tap at x 600 is past 540 and gets 20f, and a
            // tap at x 400 gets -20f.
            val roundness = if (e.x > itemView.width / 2) {
                20f
            } else {
                -20f
            }

            // The item's own rectangle in window space; the same Rect instance is reused on every
            // tap, so the listener must not keep it.
            tmpBounds.set(
                tmpLoc[0],
                tmpLoc[1],
                tmpLoc[0] + itemView.width,
                tmpLoc[1] + itemView.height,
            )

            listener.onLikeAnimation(x, y, roundness, tmpBounds)
        }

        override fun onSingleTap() {
            listener.onVideoItemPressed()
        }
    }

    /**
     * Held as one instance so removeCallbacks can cancel exactly the pending post.
     */
    private val muteIconRunnable = Runnable { animateMuteIcon() }

    companion object {
        private const val MUTE_ICON_DELAY = 3000L
    }

    override val type: Int = 2

    init {
        videoView.setListener(this)
        videoView.setScaleMode(MediaVideoView.ScaleMode.CROP)

        rootView.setGestureListener(gestureListener)

        retryView.setOnClickListener {
            startPlayback()
        }

        btnReplayOnReels.setOnClickListener {
            listener.openReels()
        }

        btnWatchReels.setOnClickListener {
            listener.openOtherReels()
        }

        icVolume.setOnClickListener {
            listener.onMuteToggled()
        }
    }

    override fun bind(media: Media, selected: Boolean) {
        // Measurement is flushed and reset only when the URL changes, so rebinding the same video
        // keeps its counts; the duration is read before the new media is attached.
        if (currentMedia?.url != media.url) {
            playbackMeasurement.onPause(currentDurationMs())
            playbackMeasurement.reset()
        }

        currentMedia = media
        allowToPlay = selected

        // Returns the overlays to the thumbnail state before playback may begin.
        imageView.isVisible = true
        retryView.isVisible = false
        showEndFrame.isVisible = false

        requestManager.load(media.getThumbnailUrl())
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(imageView)

        if (selected) {
            playMedia(media)
        } else {
            videoView.detachPlayer()
        }
    }

    override fun updateSelection(selected: Boolean) {
        if (selected) startPlayback() else stopPlayback()

        // Clearing first leaves at most one pending slide per selection; deselection also stops a
        // running slide and puts the icon back.
        icVolume.removeCallbacks(muteIconRunnable)

        if (selected) {
            icVolume.postDelayed(muteIconRunnable, MUTE_ICON_DELAY)
        } else {
            icVolume.animate().cancel()
            icVolume.translationY = 0f
        }
    }

    private fun animateMuteIcon() {
        if (!listener.hasTargetButton()) return

        val buttonHeight = listener.getTargetButtonFullHeight()

        // Target button not measured yet; try again shortly
        if (buttonHeight <= 0) {
            // Retries every 50 ms while the target button exists but has no height;
            // removeCallbacks in updateSelection or onRecycled ends the loop.
            icVolume.postDelayed(muteIconRunnable, 50)
            return
        }

        val density = icVolume.resources.displayMetrics.density

        // Button height plus a 6dp gap, negated to move up; a 120 px button at density 2.75 gives
        // -(120 + 16.5) = -136.5 px.
        val offset = -(buttonHeight + (6 * density))

        icVolume.animate()
            .translationY(offset)
            .setDuration(350)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    private fun startPlayback() {
        allowToPlay = true
        // Also the retry button's path: it hides the retry view and attaches the player again.
        currentMedia?.let { media ->
            retryView.isVisible = false
            playMedia(media)
        }
    }

    private fun stopPlayback() {
        playbackMeasurement.onPause(currentDurationMs())
        allowToPlay = false
        // Detaches only if the pool's player is on this view, so stopping this item cannot take
        // the player from another item.
        if (playerPool.isViewAttached(videoView)) {
            playerPool.detach()
        }
        // Cancelling the fade keeps its end action from hiding the thumbnail that was just
        // restored.
        imageView.animate().cancel()
        imageView.alpha = 1f
        imageView.isVisible = true
    }

    override fun onRecycled(holder: MediaViewHolder?) {
        // Measurement is flushed while videoView still reports a duration, before videoView.reset
        // clears it.
        playbackMeasurement.onPause(currentDurationMs())
        if (allowToPlay && playerPool.isViewAttached(videoView)) {
            playerPool.detach()
        }
        allowToPlay = false
        currentMedia = null

        btnWatchReels.clearAnimation()
        btnReplayOnReels.clearAnimation()

        showEndFrame.isVisible = false

        imageView.animate().cancel()
        imageView.alpha = 1f

        icVolume.removeCallbacks(muteIconRunnable)
        icVolume.animate().cancel()
        icVolume.translationY = 0f

        imageView.isVisible = true
        videoView.reset()
        // Cancels any pending thumbnail load so it cannot land in the next binding.
        requestManager.clear(imageView)
        playbackMeasurement.reset()
    }

    override fun onVideoPrepared(isVideoStarted: Boolean) {
        if (allowToPlay) playbackMeasurement.onReady(isVideoStarted, currentDurationMs())
    }

    override fun onFirstFrameRendered() {
        if (!allowToPlay) return
        listener.onFirstFrame()
        playbackMeasurement.onFirstFrame(videoView.isPlaying(), currentDurationMs())
        imageView.animate().cancel()
        // The thumbnail fades over 150 ms and is hidden at the end; the earlier cancel stops an
        // older fade from finishing out of order.
        imageView.animate()
            .alpha(0f)
            .setDuration(150)
            .withEndAction {
                imageView.isVisible = false
            }
            .start()

        showEndFrame.isVisible = false
    }

    override fun onVideoEnd() {
        if (!allowToPlay) return
        // Each end of the video closes the current measurement segment and reports a loop.
        playbackMeasurement.onPause(currentDurationMs())
        listener.onLooped()
        // The end frame appears once; later loops neither reshow it nor restart the shared appear
        // animation.
        if (showEndFrame.isVisible) return

        showEndFrame.isVisible = true
        // One animation object serves both buttons, so it is rewound before being started again.
        animAppear.reset()
        btnWatchReels.startAnimation(animAppear)
        btnReplayOnReels.startAnimation(animAppear)
    }

    override fun buffering(percent: Int) {
        if (allowToPlay) playbackMeasurement.onBuffering(currentDurationMs())
    }

    override fun onState(state: MediaVideoView.State) {
        when (state) {
            // Only PLAY while allowed opens a segment; any non-playing state closes one whether or
            // not this item may play.
            MediaVideoView.State.PLAY -> if (allowToPlay) playbackMeasurement.onPlay(currentDurationMs())
            MediaVideoView.State.PAUSE,
            MediaVideoView.State.STOP,
            MediaVideoView.State.END,
            MediaVideoView.State.UNINITIALIZED,
            -> playbackMeasurement.onPause(currentDurationMs())
        }
    }

    override fun onDetachedFromWindow(duration: Long, currentPosition: Long) {
        // Prefers the duration passed by the view and falls back to the view's own when that value
        // is zero or negative.
        playbackMeasurement.onPause(duration.takeIf { it > 0L } ?: currentDurationMs())
    }

    override fun onError(error: PlaybackException) {
        playbackMeasurement.onPause(currentDurationMs())
        // The retry view appears on any error, but the failure is reported only for the selected
        // item.
        if (allowToPlay) listener.onPlaybackFailed()
        retryView.isVisible = true
    }

    override fun onMuteChanged(isMuted: Boolean) {
        updateVolumeIcon(isMuted)
    }

    private fun playMedia(media: Media) {
        playerPool.attachTo(
            mediaUrl = media.url,
            playerView = videoView,
        )
    }

    private fun currentDurationMs(): Long? {
        val duration = videoView.getDuration()
        // Zero or negative durations become null, so the tracker gets no length rather than a
        // bogus one; for example, -1 gives null.
        return duration.takeIf { it > 0L }
    }

    private fun updateVolumeIcon(isMuted: Boolean) {
        icVolume.setImageResource(
            if (isMuted) R.drawable.ic_fluent_speaker_off_16_filled
            else R.drawable.ic_fluent_speaker_2_16_filled,
        )
    }
}
