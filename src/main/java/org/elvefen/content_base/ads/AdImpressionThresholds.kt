/*
 * Picks the minimum playing time before an ad impression counts: banded by content duration, else
 * a per-surface default when duration is unknown.
 */
package org.elvefen.content_base.ads

object AdImpressionThresholds {
    private const val POST_DEFAULT_MS = 2_000L

    private const val REELS_DEFAULT_MS = 3_000L

    fun postMinPlayingMs(contentDurationMs: Long?): Long =
        byDuration(contentDurationMs) ?: POST_DEFAULT_MS

    fun reelMinPlayingMs(contentDurationMs: Long?): Long =
        byDuration(contentDurationMs) ?: REELS_DEFAULT_MS

    private fun byDuration(durationMs: Long?): Long? = when {
        durationMs == null -> null
        // Bounds are inclusive: 5_000 ms gives 2_000, and 12_000 gives 3_000.
        durationMs <= 5_000L -> 2_000L
        durationMs <= 15_000L -> 3_000L
        durationMs <= 30_000L -> 5_000L
        else -> 10_000L
    }

}
