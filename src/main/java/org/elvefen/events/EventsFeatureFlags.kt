package org.elvefen.events

import android.content.Context
import android.content.SharedPreferences

/**
 * Switches of the content-events pipeline, kept in the `content_events_flags` preferences: with
 * [collecting] off no event is recorded; with [enabled] off recorded events stay in the outbox and
 * are not sent. Both are on until switched off.
 */
class EventsFeatureFlags(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var collecting: Boolean
        get() = prefs.getBoolean(KEY_COLLECTING, true)
        set(value) = prefs.edit().putBoolean(KEY_COLLECTING, value).apply()

    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    private companion object {
        const val PREFS_NAME = "content_events_flags"
        const val KEY_COLLECTING = "collecting"
        const val KEY_ENABLED = "enabled"
    }
}
