/*
 * Turns player state events into watched-time deltas and buffering on/off notices. An interval
 * opens on play (unless buffering) and closes on buffering or pause, reporting elapsed
 * milliseconds from the injectable clock with the last positive duration seen. For example, play
 * at 1000 and buffering at 4000 report `onPlayingDelta(3000, duration)` then
 * `onBufferingChanged(true)`. `reset` discards an open interval without reporting it.
 */
package org.elvefen.content_base.playback

import android.os.SystemClock
import kotlin.ranges.coerceAtLeast

class PlaybackMeasurementTracker(
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
    private val onPlayingDelta: (deltaMs: Long, durationMs: Long?) -> Unit,
    private val onBufferingChanged: (active: Boolean) -> Unit,
) {
    private var lastKnownDurationMs: Long? = null
    // Non-null only while an interval is open; a second `onPlay` keeps the original start.
    private var playStartedAtMs: Long? = null
    private var buffering = false

    fun onPlay(contentDurationMs: Long?) {
        rememberDuration(contentDurationMs)
        // No interval starts while buffering; `onReady` clears buffering and then restarts it.
        if (buffering) return
        if (playStartedAtMs == null) {
            playStartedAtMs = elapsedRealtime()
        }
    }

    fun onReady(isPlaying: Boolean, contentDurationMs: Long?) {
        rememberDuration(contentDurationMs)
        setBuffering(false)
        if (isPlaying) {
            onPlay(contentDurationMs)
        }
    }

    fun onFirstFrame(isPlaying: Boolean, contentDurationMs: Long?) {
        onReady(isPlaying = isPlaying, contentDurationMs = contentDurationMs)
    }

    fun onBuffering(contentDurationMs: Long?) {
        rememberDuration(contentDurationMs)
        // The interval is closed before buffering is set, so stalled time is never counted as
        // played.
        flushPlayback()
        setBuffering(true)
    }

    fun onPause(contentDurationMs: Long?) {
        rememberDuration(contentDurationMs)
        flushPlayback()
        setBuffering(false)
    }

    fun reset() {
        playStartedAtMs = null
        buffering = false
        lastKnownDurationMs = null
    }

    private fun flushPlayback() {
        val startedAtMs = playStartedAtMs ?: return
        playStartedAtMs = null
        // Clamped at zero in case the clock reads earlier than the start; zero-length intervals
        // are not reported.
        val deltaMs = (elapsedRealtime() - startedAtMs).coerceAtLeast(0L)
        if (deltaMs > 0L) {
            onPlayingDelta(deltaMs, lastKnownDurationMs)
        }
    }

    private fun setBuffering(active: Boolean) {
        // Only real changes are reported, so repeated pauses or buffering events do not repeat the
        // callback.
        if (buffering == active) return
        buffering = active
        onBufferingChanged(active)
    }

    private fun rememberDuration(contentDurationMs: Long?) {
        // Null or non-positive durations keep the previous value rather than erasing it.
        if (contentDurationMs != null && contentDurationMs > 0L) {
            lastKnownDurationMs = contentDurationMs
        }
    }
}
