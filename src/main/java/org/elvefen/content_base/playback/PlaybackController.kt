/*
 * Switches the selected and playing item as a `RecyclerView` scrolls, and tells the adapter, the
 * player pool and listeners about each switch. The scroll listener records direction, optionally
 * starts a delayed position check while scrolling, and always settles the position once scrolling
 * goes idle. A switch runs `stopPlaying` then `setPlaying`, so `onSelectionChanged` sees (old,
 * NO_POSITION) followed by (NO_POSITION, new). `setPlaying` pre-warms the neighbour in the last
 * scroll direction. Prefetch requests are sent on idle, at most once per distinct playing
 * position.
 */
package org.elvefen.content_base.playback

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.elvefen.domain.model.Post
import org.elvefen.media.player.VideoPlayerPool

/**
 * Drives autoplay on top of a scrollable container that already knows which item is
 * the "current" one, so that [VideoPlayerPool] follows the user's focus.
 */
class PlaybackController(
    private val playerPool: VideoPlayerPool,
    private val scope: CoroutineScope,
    private val findPosition: () -> Int,
    private val setAdapterSelected: (Int) -> Unit,
    private val getVideoUrlAt: (Int) -> String?,
    private val onPrefetchNeeded: ((peekAdapter: (Int) -> Post?, itemCount: Int, currentPos: Int) -> Unit)?,
    private val getAdapterCount: () -> Int,
    private val peekAdapter: (Int) -> Post?,
    private val debounceMs: Long = 0,
    private val onSelectionChanged: ((oldPos: Int, newPos: Int) -> Unit)? = null,
) {
    private var currentPlayingPos: Int = RecyclerView.NO_POSITION
    /**
     * 1 after a downward drag (positive dy), -1 after an upward one, 0 before any scroll; picks
     * which neighbour `setPlaying` pre-warms.
     */
    private var scrollDirection: Int = 0
    private var attachedRecyclerView: RecyclerView? = null
    private var playJob: Job? = null
    private var lastPrefetchPos: Int = RecyclerView.NO_POSITION

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy == 0) return
            scrollDirection = if (dy > 0) 1 else -1
            // Only starts a job when none is running, so during a long fling the position is
            // re-checked at most once per `debounceMs`. With `debounceMs` of 0, switching waits
            // for idle.
            if (debounceMs > 0 && (playJob?.isActive != true)) {
                schedulePlay()
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // A pending delayed check is dropped because the idle check below already settles
                // the final position.
                playJob?.cancel()
                playJob = null
                val newPos = findPosition()
                if (newPos != RecyclerView.NO_POSITION && newPos != currentPlayingPos) {
                    stopPlaying()
                    setPlaying(newPos)
                }
                triggerPrefetchIfNeeded()
            }
        }
    }

    fun attachTo(recyclerView: RecyclerView) {
        attachedRecyclerView = recyclerView
        recyclerView.addOnScrollListener(scrollListener)
    }

    fun detachFrom(recyclerView: RecyclerView) {
        recyclerView.removeOnScrollListener(scrollListener)
        attachedRecyclerView = null
    }

    fun startInitialPlayback() {
        // Only selects when nothing is selected yet; a NO_POSITION result is ignored by
        // `setPlaying`.
        if (currentPlayingPos == RecyclerView.NO_POSITION) {
            setPlaying(findPosition())
        }
    }

    fun resume() {
        // An existing selection is only resumed on the pool; otherwise the item now in view
        // becomes selected.
        if (currentPlayingPos != RecyclerView.NO_POSITION) {
            playerPool.play()
        } else {
            val pos = findPosition()
            if (pos != RecyclerView.NO_POSITION) setPlaying(pos)
        }
    }

    fun pause() {
        // Cancelling the pending check keeps it from selecting a new item after pausing.
        playJob?.cancel()
        playJob = null
        playerPool.pause()
    }

    fun updateMute(muted: Boolean) {
        playerPool.setMuted(muted)
    }

    fun release() {
        playJob?.cancel()
        playerPool.release()
    }

    private fun setPlaying(pos: Int) {
        if (pos == RecyclerView.NO_POSITION) return
        val oldPos = currentPlayingPos
        currentPlayingPos = pos
        setAdapterSelected(pos)
        onSelectionChanged?.invoke(oldPos, pos)

        // Example: selecting 5 after scrolling up pre-warms 4; before any scroll it pre-warms 6. A
        // null URL skips pre-warming.
        val nextPos = pos + (if (scrollDirection == 0) 1 else scrollDirection)
        getVideoUrlAt(nextPos)?.let { url -> playerPool.preWarm(url) }
    }

    private fun stopPlaying() {
        if (currentPlayingPos == RecyclerView.NO_POSITION) return
        val oldPos = currentPlayingPos
        // The pool is detached before the adapter selection is cleared.
        playerPool.detach()
        setAdapterSelected(RecyclerView.NO_POSITION)
        currentPlayingPos = RecyclerView.NO_POSITION
        onSelectionChanged?.invoke(oldPos, RecyclerView.NO_POSITION)
    }

    private fun schedulePlay() {
        playJob?.cancel()
        playJob = scope.launch {
            delay(debounceMs)
            // Stops here if the job was cancelled during the delay, so an idle or pause in that
            // window wins.
            ensureActive()
            val newPos = findPosition()
            // If `findPosition` returns NO_POSITION here, the current item is stopped and
            // `setPlaying` selects nothing.
            if (newPos != currentPlayingPos) {
                stopPlaying()
                setPlaying(newPos)
            }
        }
    }

    private fun triggerPrefetchIfNeeded() {
        val pos = currentPlayingPos
        // Prevents repeated prefetch requests when several idle events settle on the same
        // position.
        if (pos == lastPrefetchPos) return
        lastPrefetchPos = pos
        onPrefetchNeeded?.invoke(peekAdapter, getAdapterCount(), currentPlayingPos)
    }
}
