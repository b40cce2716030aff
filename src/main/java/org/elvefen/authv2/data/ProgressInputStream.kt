/*
 * Wraps an input stream so that reads count the bytes passed through, report throttled progress
 * through a callback, and stop with InterruptedIOException once the cancellation check returns
 * true. Each read checks cancellation before touching the underlying stream, adds what it got to
 * the running count, and lets report turn that count into a percentage.
 */
package org.elvefen.authv2.data

import java.io.FilterInputStream
import java.io.InputStream
import java.io.InterruptedIOException

internal class ProgressInputStream(
    input: InputStream,
    private val totalBytes: Long,
    private val isCancelled: () -> Boolean,
    private val onProgress: (processedBytes: Long, totalBytes: Long, percent: Int) -> Unit
) : FilterInputStream(input) {
    private var processedBytes = 0L
    private var lastReportedBytes = 0L
    private var lastReportedAtNanos = 0L

    override fun read(): Int {
        checkCancellation()
        val value = super.read()
        if (value >= 0) {
            recordRead(1)
        } else {
            // End of stream forces a report, so the last count is delivered even if the throttle
            // would skip it.
            report(force = true)
        }
        return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        checkCancellation()
        val read = super.read(buffer, offset, length)
        if (read > 0) {
            recordRead(read)
        } else if (read < 0) {
            report(force = true)
        }
        return read
    }

    private fun recordRead(count: Int) {
        processedBytes += count.toLong()
        report(force = false)
    }

    private fun checkCancellation() {
        // Checked before each read, so no further bytes are consumed once cancellation is seen.
        if (isCancelled()) throw InterruptedIOException("Local backup restore cancelled")
    }

    // Unforced reports are throttled until both the byte and the time interval have passed.
    private fun report(force: Boolean) {
        val now = System.nanoTime()
        if (!force && (processedBytes - lastReportedBytes < REPORT_INTERVAL_BYTES || now - lastReportedAtNanos < REPORT_INTERVAL_NANOS)) return
        lastReportedBytes = processedBytes
        lastReportedAtNanos = now
        // Clamping hides any bytes beyond totalBytes; with totalBytes 10 MiB and 5 MiB read,
        // percent is 5 × 98 / 10 = 49.
        val visibleProcessed = if (totalBytes > 0L) processedBytes.coerceAtMost(totalBytes) else processedBytes
        // Stream progress is capped at 98 percent.
        val percent = if (totalBytes > 0L) ((visibleProcessed * 98L) / totalBytes).toInt().coerceIn(0, 98) else 0
        onProgress(visibleProcessed, totalBytes, percent)
    }

    private companion object {
        /**
         * One mebibyte between unforced reports.
         */
        const val REPORT_INTERVAL_BYTES = 1_048_576L
        /**
         * Fifty milliseconds between unforced reports.
         */
        const val REPORT_INTERVAL_NANOS = 50_000_000L
    }
}
