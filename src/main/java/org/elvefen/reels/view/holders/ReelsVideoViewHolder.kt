/*
 * Plays one video in a reels carousel, borrowing a player from a shared VideoPlayerPool only while
 * the holder is selected. bind and updateSelection set allowToPlay and attach or detach the pooled
 * player. MediaVideoView reports prepare, first frame, buffering, state changes, end and errors
 * through the PlayerListener methods, which update the overlays and feed a
 * PlaybackMeasurementTracker whose results go to the carousel listener. The thumbnail covers the
 * video until the first frame and comes back on stop, error or recycle. The holder itself is a
 * Runnable, posted on itemView to move the seek bar while playing.
 */
package org.elvefen.reels.view.holders

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.exoplayer2.PlaybackException
import org.elvefen.content_base.playback.PlaybackMeasurementTracker
import org.elvefen.domain.model.Media
import org.elvefen.domain.model.getThumbnailUrl
import org.elvefen.domain.model.url
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.media.view.carousel.OnCarouselListener
import org.elvefen.media.view.holders.MediaViewHolder
import org.elvefen.media.view.video.MediaVideoView
import org.elvefen.reels.view.components.ReelsProgressBar
import org.elvefen.reels.view.components.ReelsSeekBar
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.ZoomableFrameLayout

class ReelsVideoViewHolder(
    itemView: View,
    private val requestManager: RequestManager,
    private val playerPool: VideoPlayerPool
) : MediaViewHolder(itemView), MediaVideoView.PlayerListener, Runnable {

    private val rootView = itemView.findViewById<ZoomableFrameLayout>(R.id.root)
    private val videoView = itemView.findViewById<MediaVideoView>(R.id.reels_video)
    private val imageView: AppCompatImageView = itemView.findViewById(R.id.reels_image)
    private val imagePlay: ImageView = itemView.findViewById(R.id.image_play)
    private val retryView: AppCompatImageView = itemView.findViewById(R.id.retry_video)
    private val progressBar: ReelsProgressBar = itemView.findViewById(R.id.progress_video)
    private val seekBar: ReelsSeekBar = itemView.findViewById(R.id.seekbar)

    /**
     * Throws if carouselListener is null, so the carousel must set it before any gesture or player
     * callback fires.
     */
    private val listener: OnCarouselListener get() = carouselListener!!

    /**
     * Callers give the tracker the duration in ms, or null while it is unknown.
     */
    private val playbackMeasurement = PlaybackMeasurementTracker(
        onPlayingDelta = { startPos, endPos -> listener.onPlayingDelta(startPos, endPos) },
        onBufferingChanged = { state -> listener.onBuffering(state) }
    )

    private var currentMedia: Media? = null
    /**
     * Gates the player callbacks. While it is false, the tracker mostly gets only pauses and the
     * loading overlays stay untouched, which covers late events that arrive after selection has
     * moved on.
     */
    private var allowToPlay = false

    /**
     * Reused buffers for the double-tap, so no objects are allocated on each tap.
     */
    private val tmpLoc = IntArray(2)
    private val tmpBounds = Rect()

    private val gestureListener = object : ZoomableFrameLayout.GestureListener {
        override fun onDoubleTap(e: MotionEvent) {
            listener.onLike()
            // The tap coordinates are relative to the view, so the window offset is added. For
            // example, an item at window (0, 300) tapped at (100, 50) gives (100, 350).
            itemView.getLocationInWindow(tmpLoc)
            val offset = 20f
            // The third argument is +20 for a tap in the right half and −20 for the left half. The
            // rect is the item's bounds in window coordinates.
            listener.onLikeAnimation(
                tmpLoc[0] + e.x,
                tmpLoc[1] + e.y,
                if (e.x > itemView.width / 2) offset else -offset,
                tmpBounds.apply {
                    set(tmpLoc[0], tmpLoc[1], tmpLoc[0] + itemView.width, tmpLoc[1] + itemView.height)
                }
            )
        }

        override fun onSingleTap() {
            if (videoView.isPlaying()) videoView.pause() else videoView.play()
        }
    }

    init {
        videoView.setListener(this)
        videoView.setScaleMode(MediaVideoView.ScaleMode.LETTERBOX)
        rootView.setGestureListener(gestureListener)

        retryView.setOnClickListener { startPlayback() }
        // The progress is treated as a fraction of the duration: 0.25 of 40000 ms seeks to 10000
        // ms. Seeks are skipped while the duration is not yet known (≤ 0).
        seekBar.setOnSeekChanged { progress ->
            val duration = videoView.getDuration()
            if (duration > 0) {
                videoView.setProgress((progress * duration).toLong())
            }
        }
    }

    /**
     * Returns null until the player knows the duration. This is how the tracker is told that the
     * duration is unknown.
     */
    private fun currentDurationMs(): Long? = videoView.getDuration().takeIf { it > 0 }

    override fun bind(media: Media, selected: Boolean) {
        // Only a change of URL closes the current tracked segment and resets the tracker.
        // Rebinding the same media keeps its measurement running.
        if (currentMedia?.url != media.url) {
            playbackMeasurement.onPause(currentDurationMs())
            playbackMeasurement.reset()
        }
        currentMedia = media
        allowToPlay = selected

        // Resets the overlays. The thumbnail stays fully opaque until onFirstFrameRendered fades
        // it out.
        imageView.visibility = View.VISIBLE
        imageView.alpha = 1f
        retryView.visibility = View.GONE
        progressBar.visibility = View.INVISIBLE
        seekBar.visibility = View.INVISIBLE
        imagePlay.visibility = View.INVISIBLE

        requestManager
            .load(media.getThumbnailUrl())
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(imageView)

        // An unselected holder drops its player binding, so only the selected one holds the pooled
        // player.
        if (selected) playMedia(media) else videoView.detachPlayer()
    }

    override fun updateSelection(selected: Boolean) {
        if (selected) startPlayback() else stopPlayback()
    }

    private fun startPlayback() {
        allowToPlay = true
        // Before the first bind or after a recycle there is no media, so only allowToPlay changes.
        currentMedia?.let {
            retryView.visibility = View.GONE
            playMedia(it)
        }
    }

    private fun stopPlayback() {
        // Stops the seek-bar updater chain that run keeps rescheduling.
        itemView.removeCallbacks(this)
        playbackMeasurement.onPause(currentDurationMs())
        allowToPlay = false
        // Detaches only while the pool's player is still on this view, since another holder may
        // already have taken it.
        if (playerPool.isViewAttached(videoView)) playerPool.detach()
        imageView.animate().cancel()
        imageView.alpha = 1f
        imageView.visibility = View.VISIBLE
        progressBar.visibility = View.INVISIBLE
        seekBar.visibility = View.INVISIBLE
        imagePlay.visibility = View.INVISIBLE
    }

    override fun onRecycled(holder: MediaViewHolder?) {
        itemView.removeCallbacks(this)
        playbackMeasurement.onPause(currentDurationMs())
        // This is skipped when the holder was not allowed to play, so a player that has moved on
        // to another holder is left alone.
        if (allowToPlay && playerPool.isViewAttached(videoView)) playerPool.detach()
        allowToPlay = false
        currentMedia = null

        imageView.animate().cancel()
        imageView.alpha = 1f
        imageView.visibility = View.VISIBLE
        progressBar.visibility = View.INVISIBLE
        seekBar.visibility = View.INVISIBLE
        seekBar.setProgress(0f)
        imagePlay.visibility = View.INVISIBLE

        // Clears the video view and cancels the thumbnail load, so a reused holder shows nothing
        // from the old media.
        videoView.reset()
        requestManager.clear(imageView)
        playbackMeasurement.reset()
    }

    override fun onVideoPrepared(isVideoStarted: Boolean) {
        if (allowToPlay) {
            playbackMeasurement.onReady(isVideoStarted, currentDurationMs())
        }
        if (allowToPlay && isVideoStarted) {
            progressBar.visibility = View.INVISIBLE
        }
    }

    override fun onFirstFrameRendered() {
        if (!allowToPlay) return
        listener.onFirstFrame()
        playbackMeasurement.onFirstFrame(videoView.isPlaying(), currentDurationMs())

        progressBar.visibility = View.INVISIBLE
        seekBar.visibility = View.VISIBLE

        // Cancels any fade still running, then fades out over 150 ms and hides the thumbnail at
        // the end.
        imageView.animate().cancel()
        imageView.animate()
            .alpha(0f)
            .setDuration(150L)
            .withEndAction { imageView.visibility = View.INVISIBLE }
            .start()
    }

    override fun onVideoEnd() {
        if (!allowToPlay) return
        // Closes the segment at the end, then restarts. A finished video therefore loops and is
        // reported through onLooped.
        playbackMeasurement.onPause(currentDurationMs())
        listener.onLooped()
        if (allowToPlay) videoView.play()
    }

    override fun buffering(percent: Int) {
        if (allowToPlay) playbackMeasurement.onBuffering(currentDurationMs())
        if (allowToPlay) progressBar.visibility = View.VISIBLE
    }

    override fun onState(state: MediaVideoView.State) {
        when (state) {
            MediaVideoView.State.PLAY -> {
                if (allowToPlay) playbackMeasurement.onPlay(currentDurationMs())
                imagePlay.visibility = View.INVISIBLE
                progressBar.visibility = View.INVISIBLE
                // Removing first keeps a single updater chain running even if PLAY arrives more
                // than once.
                itemView.removeCallbacks(this)
                itemView.post(this)
            }
            MediaVideoView.State.PAUSE -> {
                imagePlay.visibility = View.VISIBLE
                itemView.removeCallbacks(this)
                playbackMeasurement.onPause(currentDurationMs())
            }
            MediaVideoView.State.STOP,
            MediaVideoView.State.END,
            MediaVideoView.State.UNINITIALIZED -> {
                playbackMeasurement.onPause(currentDurationMs())
            }
        }
    }

    override fun onDetachedFromWindow(duration: Long, currentPosition: Long) {
        // Prefers the duration the view reports. If that is ≤ 0, it falls back to the current
        // duration or null.
        playbackMeasurement.onPause(duration.takeIf { it > 0 } ?: currentDurationMs())
    }

    private fun playMedia(media: Media) {
        progressBar.visibility = View.VISIBLE
        playerPool.attachTo(media.url, videoView)
    }

    override fun onError(error: PlaybackException) {
        playbackMeasurement.onPause(currentDurationMs())
        if (allowToPlay) listener.onPlaybackFailed()
        // The retry icon calls startPlayback, which hides it again and reattaches the player.
        retryView.visibility = View.VISIBLE
        progressBar.visibility = View.INVISIBLE
        seekBar.visibility = View.INVISIBLE
        imagePlay.visibility = View.INVISIBLE
        imageView.visibility = View.VISIBLE
    }

    override fun run() {
        // The chain ends once playback stops, and the next PLAY state starts it again.
        if (!videoView.isPlaying()) return
        val duration = videoView.getDuration()
        if (duration > 0) {
            // Position divided by duration gives a fraction, for example 5000 / 20000 = 0.25.
            seekBar.setProgress(videoView.getCurrentPosition().toFloat() / duration)
        }
        itemView.postDelayed(this, UPDATE_INTERVAL_MS)
    }

    override val type: Int = 2

    companion object {
        private const val UPDATE_INTERVAL_MS = 200L
    }
}
