/*
 * Counts what the content-events pipeline did with its events, one atomic counter per outcome, so
 * any thread can report without a lock. Six outcomes log a line when they happen: overflow drops,
 * prunes, dropped batches and network failures, plus terminal rejections and anomalies when their
 * count is above zero. The other six counters are visible only through toString. The last server
 * time is kept separately as a volatile value that each new caller overwrites.
 */
package org.elvefen.events

import java.util.concurrent.atomic.AtomicLong
import org.signal.core.util.logging.Log

/**
 * Running counts of what the content-events pipeline did with its events, for the log: one line per
 * outcome with the count so far.
 */
class EventsStats {
    /**
     * Each counter starts at 0 and only grows; incrementAndGet and addAndGet return the new total,
     * and that total is what the logging methods print.
     */
    private val submitted = AtomicLong()
    private val skipped = AtomicLong()
    private val overflowed = AtomicLong()
    private val invalid = AtomicLong()
    private val written = AtomicLong()
    private val pruned = AtomicLong()
    private val accepted = AtomicLong()
    private val rejectedTerminal = AtomicLong()
    private val rejectedRetryable = AtomicLong()
    private val anomalies = AtomicLong()
    private val dropped = AtomicLong()
    private val networkFailures = AtomicLong()

    /**
     * Volatile, so a read on another thread sees the latest write; it stays 0 until onServerTime
     * is first called.
     */
    @Volatile
    var lastServerTimeMs: Long = 0L
        private set

    fun onSubmitted() {
        submitted.incrementAndGet()
    }

    fun onSkippedBySampling() {
        skipped.incrementAndGet()
    }

    fun onDroppedOnOverflow() {
        Log.w(TAG, "dropped on overflow, total=${overflowed.incrementAndGet()}")
    }

    fun onInvalid() {
        invalid.incrementAndGet()
    }

    fun onWritten(count: Int) {
        written.addAndGet(count.toLong())
    }

    fun onPruned(count: Int) {
        Log.i(TAG, "pruned $count, total=${pruned.addAndGet(count.toLong())}")
    }

    fun onAccepted(count: Int) {
        accepted.addAndGet(count.toLong())
    }

    fun onRejectedTerminal(count: Int) {
        // A count of 0 neither logs nor changes the total, since addAndGet runs only inside the
        // log text. A positive count is added first: 3 after an earlier 2 logs total=5.
        if (count > 0) Log.w(TAG, "rejected $count, total=${rejectedTerminal.addAndGet(count.toLong())}")
    }

    fun onRejectedRetryable(count: Int) {
        rejectedRetryable.addAndGet(count.toLong())
    }

    fun onAnomalies(count: Int) {
        if (count > 0) Log.w(TAG, "anomalies $count, total=${anomalies.addAndGet(count.toLong())}")
    }

    fun onDroppedBatch(reason: String, count: Int) {
        Log.w(TAG, "dropped batch of $count ($reason), total=${dropped.addAndGet(count.toLong())}")
    }

    fun onNetworkFailure(reason: String) {
        Log.w(TAG, "network failure ($reason), total=${networkFailures.incrementAndGet()}")
    }

    fun onServerTime(serverTimeMs: Long) {
        lastServerTimeMs = serverTimeMs
    }

    /**
     * Each AtomicLong prints its current value; they are read one after another, not as a single
     * snapshot.
     */
    override fun toString(): String =
        "EventsStats(submitted=$submitted, skipped=$skipped, overflowed=$overflowed, invalid=$invalid, " +
            "written=$written, pruned=$pruned, accepted=$accepted, rejectedTerminal=$rejectedTerminal, " +
            "rejectedRetryable=$rejectedRetryable, anomalies=$anomalies, dropped=$dropped, " +
            "networkFailures=$networkFailures)"

    private companion object {
        const val TAG = "ContentEventsStats"
    }
}
