/*
 * Stores the last observed difference between server time and local time, keeping it in memory for
 * reads and persisting it in SharedPreferences so it survives restarts, with zero as the default.
 */
package org.elvefen.events.util

import android.content.Context
import android.content.SharedPreferences

internal class ClockSkewStore(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Volatile
    private var cached = prefs.getLong(KEY_SKEW_MS, 0L)

    fun skewMs(): Long = cached

    /**
     * Each call overwrites the previous value without averaging; server 10_500 and local 10_000
     * give 500.
     */
    fun update(serverTimeMs: Long, localTimeMsAtSend: Long) {
        val observed = serverTimeMs - localTimeMsAtSend
        cached = observed
        // apply() writes asynchronously, while the in-memory value is already updated.
        prefs.edit().putLong(KEY_SKEW_MS, observed).apply()
    }

    companion object {
        private const val PREFS_NAME = "content_events_clock_skew"
        private const val KEY_SKEW_MS = "skew_ms"
    }
}
