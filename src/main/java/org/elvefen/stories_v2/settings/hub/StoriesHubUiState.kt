package org.elvefen.stories_v2.settings.hub

/**
 * UI state for the Stories Settings hub.
 *
 * Counts default to null.
 */
data class StoriesHubUiState(
  val notificationsEnabled: Boolean = true,
  val notifyAuthorsCount: Int? = null,
  val mutedNotifyCount: Int? = null,
  val hiddenCount: Int? = null,
)
