package org.elvefen.stories_v2.engine

import org.elvefen.stories_v2.state.PauseReason
import org.elvefen.stories_v2.state.PlaybackState

/**
 * Pure-logic brain for the v2 per-user story playback sequence.
 *
 * Has no Android, Compose, or media-framework dependency. For each story of a
 * single user's sequence it tracks how far through the segment playback is
 * and what state playback is in, advancing automatically when a segment
 * finishes and handling explicit `next`/`previous` calls.
 *
 * Two clock sources feed progress:
 *  - **Timed** media (image, note): the caller pumps frames via [onFrame].
 *  - **Video**: the player reports its own position/duration via
 *    [onVideoProgress] — the engine mirrors it rather than running its own clock.
 *
 * Pausing goes through [addPauseReason] / [removePauseReason]; the engine sits
 * in [PlaybackState.PAUSED] (or [PlaybackState.BUFFERING]) while any reason
 * is active.
 */
class StoryPlaybackEngine(private val listener: Listener) {

    interface Listener {
        fun onSegmentChanged(index: Int)
        fun onProgress(index: Int, fraction: Float)
        fun onStateChanged(state: PlaybackState)
        /** The user walked past the last (forward) or before the first segment. */
        fun onUserExhausted(forward: Boolean)
    }

    private var timings: List<SegmentTiming> = emptyList()
    var currentIndex: Int = 0
        private set
    var state: PlaybackState = PlaybackState.IDLE
        private set
    private val pauseReasons = mutableSetOf<PauseReason>()

    /** Snapshot of the currently-held pause reasons. */
    val activePauseReasons: Set<PauseReason> get() = pauseReasons.toSet()

    private var elapsedMs = 0L
    private var lastFrameMs = 0L
    private var hasFrameRef = false

    /**
     * Loads a fresh per-user sequence. All pause reasons except EXTERNAL ones
     * are cleared; EXTERNAL reasons persist. Timed segments without a positive
     * duration get [DEFAULT_TIMED_DURATION_MS]. An empty sequence exhausts
     * forward immediately. Start index is clamped into range.
     */
    fun setSegments(timings: List<SegmentTiming>, startIndex: Int = 0) {
        pauseReasons.removeAll { it.scope != PauseReason.Scope.EXTERNAL }
        elapsedMs = 0L
        hasFrameRef = false
        this.timings = timings.map { seg ->
            if (seg.isVideo || seg.durationMs > 0L) {
                seg
            } else {
                seg.copy(durationMs = DEFAULT_TIMED_DURATION_MS)
            }
        }
        // State becomes IDLE before exhaustion is reported, so isInert() holds and later
        // next()/previous() calls do nothing on the empty sequence.
        if (this.timings.isEmpty()) {
            currentIndex = 0
            transitionTo(PlaybackState.IDLE)
            listener.onUserExhausted(forward = true)
            return
        }
        // Safe because the list is non-empty here; with 3 segments a startIndex of 7 starts at 2
        // and -1 starts at 0.
        startSegment(startIndex.coerceIn(0, this.timings.lastIndex))
    }

    /**
     * Advances the clock for timed segments. `frameTimeMs` is an arbitrary
     * monotonic source (only deltas matter). Ignored while not playing or for
     * video segments (which use [onVideoProgress]).
     */
    fun onFrame(frameTimeMs: Long) {
        // Dropping the reference means the first frame after a resume only re-anchors the clock
        // and adds no time.
        if (state != PlaybackState.PLAYING) {
            hasFrameRef = false
            return
        }
        val timing = currentTiming() ?: return
        if (timing.isVideo) return

        // The first frame of a segment only sets the reference; progress starts counting from the
        // second frame.
        if (!hasFrameRef) {
            lastFrameMs = frameTimeMs
            hasFrameRef = true
            return
        }
        // With lastFrameMs 1000 and a frame at 1016, 16 ms is added; on an 8000 ms segment the
        // fraction becomes 0.002.
        elapsedMs += frameTimeMs - lastFrameMs
        lastFrameMs = frameTimeMs
        emitProgressOrAdvance(timing.durationMs)
    }

    /**
     * Mirrors the device player's progress for the current video segment.
     * `durationMs` is the player's reported duration (used for the fraction);
     * `positionMs` its current position.
     */
    fun onVideoProgress(positionMs: Long, durationMs: Long) {
        if (state != PlaybackState.PLAYING) return
        val timing = currentTiming() ?: return
        if (!timing.isVideo) return

        // The position replaces elapsed time rather than adding to it, so a backward seek lowers
        // the progress.
        elapsedMs = positionMs
        // Uses the player's duration; the segment's own durationMs is not used for video.
        emitProgressOrAdvance(durationMs)
    }

    /**
     * User-initiated forward step. If it walks past the end, reports
     * exhaustion instead of advancing.
     */
    fun next() {
        if (isInert()) return
        advanceForward()
    }

    /** User-initiated backward step. At the first segment, reports exhaustion. */
    fun previous() {
        if (isInert()) return
        if (currentIndex == 0) {
            listener.onUserExhausted(forward = false)
        } else {
            startSegment(currentIndex - 1)
        }
    }

    /**
     * Register [reason] as holding the meter still. Adding the same reason
     * twice does not change state (set semantics).
     */
    fun addPauseReason(reason: PauseReason) {
        if (pauseReasons.add(reason)) recomputeState()
    }

    /**
     * Drop [reason] and recompute the state; with no reasons left the engine
     * returns to [PlaybackState.PLAYING].
     */
    fun removePauseReason(reason: PauseReason) {
        if (pauseReasons.remove(reason)) recomputeState()
    }

    /**
     * Drops the loaded sequence and ALL pause reasons — used when the sequence
     * is torn down so a leftover hold can't deadlock the next one.
     */
    fun release() {
        // EXTERNAL reasons are cleared too, unlike setSegments. No exhaustion is reported here.
        pauseReasons.clear()
        timings = emptyList()
        currentIndex = 0
        elapsedMs = 0L
        hasFrameRef = false
        transitionTo(PlaybackState.IDLE)
    }

    private fun advanceForward() {
        if (currentIndex >= timings.lastIndex) {
            // ENDED is set before the listener hears of exhaustion; after that recomputeState does
            // nothing until a new segment starts.
            transitionTo(PlaybackState.ENDED)
            listener.onUserExhausted(forward = true)
        } else {
            startSegment(currentIndex + 1)
        }
    }

    private fun startSegment(index: Int) {
        // Segment-scoped pause reasons never carry across segments: a hold
        // left over from the previous story must not lock the new one.
        pauseReasons.removeAll { it.scope == PauseReason.Scope.SEGMENT }
        currentIndex = index
        elapsedMs = 0L
        hasFrameRef = false
        // Reset directly, without onStateChanged, because recomputeState returns early while
        // ENDED; this lets setSegments restart a finished engine.
        if (state == PlaybackState.ENDED) {
            state = PlaybackState.IDLE
        }
        listener.onSegmentChanged(index)
        // Baseline 0 so consumers always see a defined starting fraction.
        listener.onProgress(index, 0f)
        // SEGMENT reasons are already gone here, so only the remaining reasons decide whether the
        // new segment plays.
        recomputeState()
    }

    private fun emitProgressOrAdvance(durationMs: Long) {
        // A zero or negative duration gives no progress and never advances, e.g. a video player
        // reporting duration 0.
        if (durationMs <= 0L) return
        // Elapsed 6000 of 8000 gives 0.75; an overshoot such as 8016 of 8000 clamps to 1 and
        // advances.
        val fraction = (elapsedMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
        // Advancing emits no final 1f progress for the finished segment; the next segment starts
        // at 0.
        if (fraction >= 1f) {
            advanceForward()
        } else {
            listener.onProgress(currentIndex, fraction)
        }
    }

    /**
     * Recomputes the playback state from the pause-reason set. BUFFERING or
     * LOADING shows as [PlaybackState.BUFFERING]; any other reason pauses the
     * meter; an empty set plays. Does nothing without segments or once ended.
     */
    private fun recomputeState() {
        if (timings.isEmpty() || state == PlaybackState.ENDED) return
        val next = when {
            // Buffering wins over other holds: BUFFERING together with any other reason still
            // shows BUFFERING.
            PauseReason.BUFFERING in pauseReasons || PauseReason.LOADING in pauseReasons ->
                PlaybackState.BUFFERING
            pauseReasons.isNotEmpty() -> PlaybackState.PAUSED
            else -> PlaybackState.PLAYING
        }
        transitionTo(next)
    }

    private fun transitionTo(newState: PlaybackState) {
        // Repeating the current state fires no callback, so listeners see each change once.
        if (state == newState) return
        state = newState
        if (newState == PlaybackState.PLAYING) {
            hasFrameRef = false // don't count the paused gap on resume
        }
        listener.onStateChanged(newState)
    }

    private fun currentTiming(): SegmentTiming? = timings.getOrNull(currentIndex)

    private fun isInert(): Boolean = timings.isEmpty() || state == PlaybackState.ENDED

    private companion object {
        /** Timed duration for image/note segments without a positive duration. */
        const val DEFAULT_TIMED_DURATION_MS = 8_000L
    }
}
