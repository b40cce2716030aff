/*
 * Turns the story-notification preference flow into hub UI state, shared as a StateFlow scoped to
 * this ViewModel.
 */
package org.elvefen.stories_v2.settings.hub

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.elvefen.stories_v2.settings.notifications.StoryNotificationPreferences

class StoriesSettingsHubViewModel(
  prefs: StoryNotificationPreferences
) : ViewModel() {

  /**
   * Upstream stays collected for 5 s after the last collector leaves, so short gaps such as
   * rotation reuse it; until the first mapping, state is a default StoriesHubUiState.
   */
  val state: StateFlow<StoriesHubUiState> =
    prefs.enabled
      .map { StoriesHubUiState(notificationsEnabled = it) }
      .stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = StoriesHubUiState()
      )
}
