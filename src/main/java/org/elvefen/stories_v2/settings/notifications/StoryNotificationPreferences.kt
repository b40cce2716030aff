/*
 * Stores the story-notification toggle in SharedPreferences and mirrors it in an observable
 * StateFlow.
 */
package org.elvefen.stories_v2.settings.notifications

import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * SharedPreferences-backed store for "Story notifications" toggle.
 *
 * Exposed as a hot [StateFlow].
 */
class StoryNotificationPreferences(
  private val prefs: SharedPreferences
) {

  /**
   * Read once at construction, true if the key is absent; afterwards only setEnabled changes it.
   */
  private val _enabled = MutableStateFlow(prefs.getBoolean(KEY_ENABLED, true))
  val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

  fun setEnabled(enabled: Boolean) {
    // The flow updates first, so collectors react before the write; setting an equal value emits
    // nothing new.
    _enabled.value = enabled
    prefs.edit { putBoolean(KEY_ENABLED, enabled) }
  }

  private companion object {
    const val KEY_ENABLED = "stories_notifications_enabled"
  }
}
