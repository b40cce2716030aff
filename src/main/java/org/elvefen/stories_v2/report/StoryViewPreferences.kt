package org.elvefen.stories_v2.report

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Viewer-side preferences for the v2 Stories module, backed by plain [SharedPreferences].
 *
 * Currently this holds a single client-side switch: "hide my view".
 */
class StoryViewPreferences(
    private val prefs: SharedPreferences,
) {

    /**
     * Whether the user chose to hide their own story views. Defaults to `false`.
     */
    var isHideMyView: Boolean
        get() = prefs.getBoolean(KEY_HIDE_MY_VIEW, false)
        set(value) = prefs.edit { putBoolean(KEY_HIDE_MY_VIEW, value) }

    private companion object {
        /**
         * Renaming this key orphans values already stored, so the switch falls back to false.
         */
        const val KEY_HIDE_MY_VIEW = "stories_hide_my_view"
    }
}
