package org.elvefen.stories_v2.report

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.elvefen.domain.stories.model.StoryView
import org.elvefen.domain.stories.usecase.RecordStoryViewsUseCase

/**
 * Debounces and batches story-view records: while a segment is on screen only the most recent
 * view is kept, and views of previously-seen segments are handed to [RecordStoryViewsUseCase] in batches.
 */
class StoryViewReporter(
    private val recordViews: RecordStoryViewsUseCase,
) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later calls still run.
     * A parallelism of one runs launches one at a time, in the order the calls were made.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val stateMutex = Mutex()
    private val flushMutex = Mutex()

    /** Metrics waiting to be sent. Guarded by [stateMutex]. */
    private val pending = LinkedHashMap<String, StoryView>()

    /** Metric of the segment currently on screen, not yet committed to [pending]. Guarded by [stateMutex]. */
    private var current: StoryView? = null

    /** Records a view of the segment on screen; the view of a previously shown segment moves to [pending]. */
    fun onView(view: StoryView) {
        scope.launch {
            val shouldFlush = stateMutex.withLock {
                current?.let { previous ->
                    if (previous.segmentId != view.segmentId) {
                        // A repeat view of the same segment only replaces current; it reaches
                        // pending once a different segment or flush follows.
                        pending[previous.segmentId] = previous
                    }
                }
                current = view
                // Counts committed views only, so the tenth distinct segment left behind triggers
                // a drain.
                pending.size >= FLUSH_THRESHOLD
            }
            if (shouldFlush) drain()
        }
    }

    /** Updates the hidden flag of the view of the segment currently on screen. */
    fun setHidden(hidden: Boolean) {
        scope.launch {
            stateMutex.withLock {
                current = current?.copy(hidden = hidden)
            }
        }
    }

    /** Commits any final view and sends everything pending (on story exit). */
    fun flush() {
        scope.launch {
            stateMutex.withLock {
                // The on-screen view is committed even though no next segment follows; afterwards
                // setHidden does nothing.
                current?.let { pending[it.segmentId] = it }
                current = null
            }
            drain()
        }
    }

    /** Passes all pending views to [recordViews] unless a drain is already running. */
    private suspend fun drain() {
        if (flushMutex.isLocked) return // skip if a drain is already running
        flushMutex.lock()
        try {
            // Views committed while a batch is being sent are picked up by the next pass.
            while (true) {
                val batch = stateMutex.withLock {
                    // Returning here leaves drain, releasing stateMutex and then flushMutex in
                    // finally.
                    if (pending.isEmpty()) return
                    pending.values.toList().also { pending.clear() }
                }
                if (!recordViews(batch)) {
                    // Recording failed: return the unsent metrics to `pending` unless a fresher
                    // value for the same segment arrived meanwhile, then postpone until later.
                    stateMutex.withLock {
                        for (view in batch) pending.putIfAbsent(view.segmentId, view)
                    }
                    return
                }
            }
        } finally { flushMutex.unlock() }
    }

    private companion object {
        const val FLUSH_THRESHOLD = 10
    }
}
