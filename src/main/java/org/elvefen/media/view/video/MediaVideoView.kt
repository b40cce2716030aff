/*
 * Renders an ExoPlayer that is supplied from outside into a Surface built from this view's
 * SurfaceTexture, and keeps a small playback state of its own next to the player's. attachPlayer
 * registers the view as the player's listener and hands over the Surface once
 * onSurfaceTextureAvailable has made one. After that, player events move the state through
 * setState, which toggles keepScreenOn and forwards each change to the PlayerListener. The video
 * size and the view size both feed updateTextureViewSize, which scales the frame with a matrix
 * only when all four dimensions are nonzero. The view never releases the player itself, and a
 * detach from the window during reparenting is ignored so that playback survives the move.
 */
package org.elvefen.media.view.video

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.video.VideoSize
import org.thoughtcrime.securesms.components.ReparentAware

class MediaVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener,
    Player.Listener, ReparentAware {

    companion object {
        private val TAG = MediaVideoView::class.java.name
    }

    /**
     * View-side state, changed only through setState and separate from ExoPlayer's playbackState;
     * STOP is set on a player error, END when playback completes.
     */
    enum class State {
        UNINITIALIZED,
        PLAY,
        STOP,
        PAUSE,
        END
    }

    enum class ScaleMode {
        LETTERBOX,  // fit inside
        CROP        // fill, crop edges
    }

    /**
     * onVideoPrepared can fire more than once, because onEvents re-reports STATE_READY on every
     * event batch; onMuteChanged has an empty default so implementers may skip it.
     */
    interface PlayerListener {
        fun onVideoPrepared(isVideoStarted: Boolean)
        fun onFirstFrameRendered()
        fun onVideoEnd()
        fun buffering(percent: Int)
        fun onError(error: PlaybackException)
        fun onState(state: State)
        fun onMuteChanged(isMuted: Boolean) {}
        fun onDetachedFromWindow(
            duration: Long,
            currentPosition: Long
        )
    }

    private var attachedPlayer: ExoPlayer? = null
    private var currentSurface: Surface? = null
    /**
     * Kept across players and applied to each newly attached one as volume 0 or 1.
     */
    private var muted = false
    /**
     * True between onBeforeReparent and onAfterReparent, so onDetachedFromWindow keeps the player
     * attached during that window.
     */
    private var isReparenting = false

    private var mHasError = false
    private var mIsPlayCalled = false
    private var mIsVideoPrepared = false
    /**
     * True only while currentSurface exists; play() and the auto-play on STATE_READY do nothing
     * while it is false.
     */
    private var mIsViewAvailable = false

    private var mListener: PlayerListener? = null

    /**
     * Stored as floats for the aspect division; 0 means the video size is not yet known.
     */
    private var mVideoHeight = 0f
    private var mVideoWidth = 0f
    private var viewHeight = 0
    private var viewWidth = 0

    private var mState = State.UNINITIALIZED
    private val matrix = Matrix()
    private var scaleMode = ScaleMode.LETTERBOX

    init {
        surfaceTextureListener = this
    }

    fun attachPlayer(player: ExoPlayer) {
        // Re-attaching the same player returns early, so the listener is not added twice and the
        // state is left as it is.
        if (attachedPlayer == player) return

        // Clears the previous player's surface and listener and resets the state to UNINITIALIZED
        // before the new player takes over.
        detachPlayer()

        attachedPlayer = player
        player.addListener(this)

        player.volume = if (muted) 0f else 1f

        mIsPlayCalled = true
        mHasError = false

        player.playWhenReady = true

        // If no Surface exists yet, onSurfaceTextureAvailable hands it to the player later.
        if (mIsViewAvailable) {
            currentSurface?.let { surface ->
                player.setVideoSurface(surface)
            }
        }

        // If the player is already prepared and the view is ready, mark as playing
        if (player.playbackState == Player.STATE_READY && mIsViewAvailable) {
            mIsVideoPrepared = true
            setState(State.PLAY, "attachPlayer: ready")
        }
    }

    fun detachPlayer() {
        attachedPlayer?.let {
            it.clearVideoSurface()
            it.removeListener(this)
        }
        attachedPlayer = null
        mIsPlayCalled = false
        mIsVideoPrepared = false
        mVideoWidth = 0f
        mVideoHeight = 0f
        setState(State.UNINITIALIZED, "detachPlayer")
    }

    fun setScaleMode(mode: ScaleMode) {
        scaleMode = mode
        if (mVideoWidth != 0f && mVideoHeight != 0f && viewWidth != 0 && viewHeight != 0) {
            updateTextureViewSize()
        }
    }

    fun setListener(listener: PlayerListener) {
        mListener = listener
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        attachedPlayer?.volume = if (muted) 0f else 1f

        // Notify listener
        mListener?.onMuteChanged(muted)
    }

    fun isMuted(): Boolean = muted

    // ----------------------------------------------------
    // Public Playback Controls
    // ----------------------------------------------------

    fun play() {
        log("play() state=$mState")

        mIsPlayCalled = true
        val controller = attachedPlayer ?: return

        if (!mIsViewAvailable) {
            log("play(): view not available")
            return
        }

        // From STOP or END, play seeks to 0 first, so an errored or finished video restarts from
        // the beginning.
        when (mState) {

            State.UNINITIALIZED,
            State.PAUSE -> {
                controller.play()
                setState(State.PLAY, "play")
            }

            State.STOP,
            State.END -> {
                controller.seekTo(0)
                controller.play()
                setState(State.PLAY, "play from end/stop")
            }

            State.PLAY -> {
                log("play(): already playing")
            }
        }
    }

    fun pause() {
        log("pause() state=$mState")

        mIsPlayCalled = false

        // Outside PLAY this only clears the play flag and leaves the player untouched.
        if (mState == State.PLAY) {
            attachedPlayer?.pause()
            setState(State.PAUSE, "pause")
        }
    }

    /**
     * Unlike detachPlayer, this also drops the Surface, so play() returns early until
     * onSurfaceTextureAvailable runs again.
     */
    fun reset() {
        detachPlayer()
        releaseSurface()
        mIsViewAvailable = false
        mHasError = false
    }

    fun isPlaying() = mState == State.PLAY

    /**
     * Falls back to 0 only when no player is attached; otherwise whatever the player reports is
     * returned.
     */
    fun getDuration(): Long = attachedPlayer?.duration ?: 0L

    fun getCurrentPosition(): Long = attachedPlayer?.currentPosition ?: 0L

    fun setProgress(pos: Long) {
        attachedPlayer?.seekTo(pos)
    }

    // ----------------------------------------------------
    // Player.Listener events
    // ----------------------------------------------------

    override fun onEvents(player: Player, events: Player.Events) {
        // Ignores callbacks from a player that has since been replaced.
        if (player != attachedPlayer) return
        val controller = player as ExoPlayer

        // Switches on the current playbackState rather than on which events are in the batch, so
        // the same branch can run several times in a row.
        when (controller.playbackState) {
            Player.STATE_IDLE -> {
                // Skips the "not started" notification once an error has been recorded, since
                // onPlayerError has already informed the listener.
                if (!mHasError) {
                    mListener?.onVideoPrepared(false)
                }
                log("STATE_IDLE")
            }
            Player.STATE_BUFFERING -> {
                mListener?.buffering(controller.bufferedPercentage)
            }

            Player.STATE_READY -> {
                // Read by onSurfaceTextureAvailable to decide whether playback should resume on a
                // new Surface.
                mIsVideoPrepared = true
                mListener?.onVideoPrepared(controller.isPlaying)

                // Prevent duplicate play() call if already playing
                if (controller.playWhenReady && mIsViewAvailable && !isPlaying()) {
                    attachedPlayer?.play()
                    setState(State.PLAY, "auto-play on STATE_READY")
                }
            }



            Player.STATE_ENDED -> {
                // The state is set before notifying, so the listener already sees isPlaying() as
                // false.
                setState(State.END, "onCompletion")
                mListener?.onVideoEnd()
            }
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (mVideoWidth != videoSize.width.toFloat() ||
            mVideoHeight != videoSize.height.toFloat()
        ) {
            // The size is stored even while the view size is unknown; onSizeChanged applies it
            // later.
            mVideoWidth = videoSize.width.toFloat()
            mVideoHeight = videoSize.height.toFloat()
        }

        if (viewWidth != 0 && viewHeight != 0) {
            updateTextureViewSize()
        }
    }

    override fun onRenderedFirstFrame() {
        log("onRenderedFirstFrame")
        mListener?.onFirstFrameRendered()
    }

    override fun onPlayerError(error: PlaybackException) {
        mHasError = true
        // STOP makes the next play() seek to 0 before playing.
        setState(State.STOP, "error ${error.errorCode}")
        mListener?.onError(error)
    }

    // ----------------------------------------------------
    // Surface Setup
    // ----------------------------------------------------

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        // Each new SurfaceTexture gets a fresh Surface; the player is cleared first so it never
        // renders into the Surface being released.
        log("onSurfaceTextureAvailable ${st.hashCode()}")

        // Detach old surface from player
        attachedPlayer?.clearVideoSurface()

        // Release old surface object
        releaseSurface()

        // Create new surface
        val surface = Surface(st)
        currentSurface = surface
        mIsViewAvailable = true

        // Attach to player
        attachedPlayer?.setVideoSurface(surface)

        // Restore playback only if we were playing
        if (attachedPlayer?.playWhenReady == true && mIsVideoPrepared) {
            // Goes through play()'s state switch, so if the state is already PLAY this only logs.
            play()
        }
    }


    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        log("onSurfaceTextureDestroyed ${st.hashCode()}")

        attachedPlayer?.clearVideoSurface()
        releaseSurface()

        // Returning true below lets TextureView release the SurfaceTexture itself; this view only
        // releases its Surface wrapper.
        mIsViewAvailable = false

        return true
    }


    override fun onDetachedFromWindow() {
        // While reparenting, the window detach is temporary, so the listener is not told and the
        // player stays attached.
        if (!isReparenting) {
            // Reported before detachPlayer so duration and position still come from the player.
            mListener?.onDetachedFromWindow(getDuration(), getCurrentPosition())
            detachPlayer()
        }
        super.onDetachedFromWindow()
    }

    override fun onBeforeReparent() {
        isReparenting = true
    }

    override fun onAfterReparent() {
        isReparenting = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
        // Rescales only once the video size is known; otherwise onVideoSizeChanged does it.
        if (mVideoWidth != 0f && mVideoHeight != 0f) updateTextureViewSize()
    }

    private fun releaseSurface() {
        currentSurface?.release()
        currentSurface = null
    }

    private fun updateTextureViewSize() {
        if (mVideoWidth == 0f || mVideoHeight == 0f || viewWidth == 0 || viewHeight == 0) return

        // TextureView stretches the frame to fill the view, and the matrix undoes that. For
        // example, a 1920x1080 video has an aspect of 1.778 and a 1080x1920 view has 0.5625.
        // LETTERBOX gives sy=0.316, so the picture is 1080x607. CROP gives sx=3.16, so the picture
        // is 3413 wide with the sides cut off.
        val videoAspect = mVideoWidth / mVideoHeight
        val viewAspect = viewWidth.toFloat() / viewHeight

        var sx = 1f
        var sy = 1f

        when (scaleMode) {
            ScaleMode.LETTERBOX -> {
                if (videoAspect > viewAspect) {
                    sy = viewAspect / videoAspect
                } else {
                    sx = videoAspect / viewAspect
                }
            }
            ScaleMode.CROP -> {
                if (videoAspect > viewAspect) {
                    sx = videoAspect / viewAspect
                } else {
                    sy = viewAspect / videoAspect
                }
            }
        }

        // Pivoting at the view's centre keeps the scaled picture centred, which gives equal bars
        // or equal cropping on both sides.
        matrix.setScale(sx, sy, (viewWidth / 2).toFloat(), (viewHeight / 2).toFloat())
        setTransform(matrix)
    }

    private fun setState(state: State, reason: String) {
        log("setState $state reason=$reason")
        mState = state
        // The screen is kept awake only while in PLAY; every other state lets it turn off.
        keepScreenOn = state == State.PLAY
        mListener?.onState(state)
    }

    @SuppressLint("")
    fun log(message: String) {
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
