package org.elvefen.events.measure

import android.os.SystemClock
import clientapi.events.v1.ContentType
import clientapi.events.v1.MediaType
import org.elvefen.events.taxonomy.MediaTypeResolver
import org.elvefen.events.taxonomy.Placement

/**
 * Mutable per-item measurement state for one item's continuous on-screen run.
 *
 * [dwellMs]/[stallMs] are elapsed (monotonic) milliseconds spanning pauses and resumes.
 * [playbackMs] is the capped accumulation of reported positive media deltas, counted
 * independently of elapsed time. Playback is capped so that `stallMs + playbackMs <= dwellMs`
 * at the time each delta is added.
 */
class ActiveItemSession(
    val screenId: Long,
    val contentId: Long,
    val contentType: ContentType,
    val mediaType: MediaType,
    val placement: Placement,
    val networkType: String,
    val pagePosition: Int?,
    val requestId: String?,
    val feedVersion: String?,
    /** Wall-clock start, emitted as the envelope `occurred_at`. */
    val startedAtWallMs: Long,
    private val elapsedRealtime: () -> Long = SystemClock::elapsedRealtime,
) {
    private val playhead = MediaTypeResolver.hasPlayhead(mediaType)

    private var dwellAccumulatedMs = 0L
    /**
     * The dwell clock starts running at construction, so time on screen before any player callback
     * is already counted.
     */
    private var dwellStartedElapsedMs = elapsedRealtime()

    private var stallStartedElapsedMs: Long? = null
    private var buffering = false

    var playbackMs = 0L
        private set
    var stallMs = 0L
        private set
    var contentDurationMs: Long? = null
        private set

    private var firstFrameSeen = false

    /** Number of completed playthroughs; [replayCount] takes the count from before the latest one. */
    private var completedPlaythroughs = 0
    var replayCount = 0
        private set

    var loadOk: Boolean? = null
        private set

    /** Total visible time, including buffering stalls but excluding explicitly paused intervals. */
    val dwellMs: Long get() = dwellAccumulatedMs + runningDwell()

    /** Stops the dwell clock (paused player / backgrounded / task switch) and closes any stall. */
    fun pause() {
        dwellAccumulatedMs += runningDwell()
        // Zero marks the dwell clock as stopped; resume(), runningDwell() and addPlayback() all
        // test for it.
        dwellStartedElapsedMs = 0L
        endStall()
    }

    /** Starts the dwell clock again. No-op if already running. */
    fun resume() {
        if (dwellStartedElapsedMs == 0L) {
            dwellStartedElapsedMs = elapsedRealtime()
            if (buffering) onBuffering(true)
        }
    }

    /**
     * Adds positive media movement to [playbackMs], capped by measured dwell minus stalls and
     * playback already counted; ignored entirely while paused/stalled. A known positive
     * [durationMs] is recorded as the content duration.
     */
    fun addPlayback(deltaMs: Long, durationMs: Long?) {
        if (durationMs != null && durationMs > 0) contentDurationMs = durationMs
        if (!playhead || deltaMs <= 0) return
        // Deltas reported while paused or mid-stall are dropped rather than counted later.
        if (dwellStartedElapsedMs == 0L || stallStartedElapsedMs != null) return
        // For example, with dwell 1000, stall 200 and playback 500 the cap is 300, so a delta of
        // 400 adds only 300.
        val activeCap = (dwellMs - stallMs - playbackMs).coerceAtLeast(0)
        val accepted = deltaMs.coerceAtMost(activeCap)
        if (accepted <= 0) return
        // Accepted playback also proves a frame was shown, so later buffering counts as a stall
        // and a load that was still undecided counts as a success.
        firstFrameSeen = true
        if (loadOk == null) loadOk = true
        playbackMs += accepted
    }

    /** A looping source wrapped — this is one completed playthrough. */
    fun onLoopCompleted() {
        if (!playhead) return
        // The first wrap gives 0, the second gives 1, and so on, so the first playthrough is not
        // counted as a replay.
        replayCount = completedPlaythroughs.coerceAtLeast(0)
        completedPlaythroughs++
    }

    /** First frame rendered: proves the source decodable. */
    fun onFirstFrame() {
        firstFrameSeen = true
        if (loadOk == null) loadOk = true
    }

    /** A load/playback error: the item failed to render. */
    fun onPlaybackError() {
        loadOk = false
        endStall()
    }

    /**
     * Buffering state. Stalls are counted from the moment a stall begins. Buffering *before*
     * the first frame is the initial load, not a mid-play rebuffer stall.
     */
    fun onBuffering(active: Boolean) {
        buffering = active
        if (active) {
            // A stall that is already open keeps its original start time, so repeated buffering
            // signals don't restart it.
            if (firstFrameSeen && stallStartedElapsedMs == null && dwellStartedElapsedMs != 0L) {
                stallStartedElapsedMs = elapsedRealtime()
            }
        } else {
            endStall()
        }
    }

    /** Closes dwell + stall accounting for settlement; a playhead item that never loaded is marked failed. */
    fun close() {
        pause()
        // Only playhead items that never showed a frame or playback are marked failed; other media
        // types keep a null result.
        if (playhead && loadOk == null) loadOk = false
    }

    private fun endStall() {
        val start = stallStartedElapsedMs ?: return
        stallStartedElapsedMs = null
        // A negative elapsed span adds nothing, so stallMs never decreases.
        stallMs += (elapsedRealtime() - start).coerceAtLeast(0)
    }

    private fun runningDwell(): Long {
        if (dwellStartedElapsedMs == 0L) return 0
        return (elapsedRealtime() - dwellStartedElapsedMs).coerceAtLeast(0)
    }
}
