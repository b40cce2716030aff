package org.elvefen.media.player

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import org.elvefen.media.view.video.MediaVideoView

/**
 * One player shared by the videos of a list: it is attached to the view that is playing and moved
 * to the next one as the user scrolls. The next video can be prepared ahead with [preWarm].
 */
open class VideoPlayerPool(private val factory: VideoPlayerFactory) {
    private var player: ExoPlayer? = null
    private var attachedView: MediaVideoView? = null

    /** The url loaded into the player, attached or only prepared by [preWarm]. */
    protected var currentUrl: String? = null
        private set

    /** Positions to resume at, by url; a video played to its end starts over. */
    protected val resumePositions = HashMap<String, Long>()

    @set:JvmName("setMutedState")
    var isMuted: Boolean = true
        set(value) {
            field = value
            player?.volume = if (value) 0f else 1f
            attachedView?.setMuted(value)
        }

    /** The player if one was created and not released yet. */
    protected val activePlayer: ExoPlayer?
        get() = player

    /** The player, created on first use. */
    protected fun player(): ExoPlayer = player ?: factory.createPlayer().also { created ->
        created.repeatMode = Player.REPEAT_MODE_OFF
        created.volume = if (isMuted) 0f else 1f
        player = created
    }

    /** Plays [mediaUrl] in [playerView], taking the player from the view it was in. */
    fun attachTo(mediaUrl: String, playerView: MediaVideoView) {
        val exo = player()
        if (attachedView !== playerView) {
            attachedView?.detachPlayer()
            attachedView = playerView
        }
        if (currentUrl != mediaUrl) load(exo, mediaUrl)
        playerView.setMuted(isMuted)
        playerView.attachPlayer(exo)
    }

    fun isViewAttached(view: MediaVideoView): Boolean = attachedView === view

    /** Takes the player out of its view and stops it; the loaded video stays prepared. */
    fun detach() {
        player?.let { rememberPosition(it) }
        attachedView?.detachPlayer()
        attachedView = null
        player?.pause()
    }

    fun play() {
        attachedView?.play() ?: player?.play()
    }

    fun pause() {
        attachedView?.pause() ?: player?.pause()
    }

    /** Prepares [url] while nothing is attached, so it starts at once when its view attaches. */
    fun preWarm(url: String) {
        if (attachedView != null || currentUrl == url) return
        val exo = player()
        load(exo, url)
        exo.playWhenReady = false
    }

    fun setMuted(muted: Boolean) {
        isMuted = muted
    }

    /** Frees the player; the pool builds a new one on its next use. */
    open fun release() {
        attachedView?.detachPlayer()
        attachedView = null
        player?.release()
        player = null
        currentUrl = null
    }

    protected fun rememberPosition(exo: ExoPlayer) {
        val url = currentUrl ?: return
        val ended = exo.playbackState == Player.STATE_ENDED
        if (ended) resumePositions.remove(url) else resumePositions[url] = exo.currentPosition
    }

    private fun load(exo: ExoPlayer, url: String) {
        currentUrl?.let { if (exo.mediaItemCount > 0) rememberPosition(exo) }
        exo.setMediaItem(MediaItem.fromUri(url), resumePositions[url] ?: 0L)
        exo.prepare()
        currentUrl = url
    }
}
