package org.elvefen.stories_v2.settings

/**
 * Nav destination identifiers for the Stories Settings section.
 */
internal object StoriesSettingsRoute {

  /**
   * Route strings must stay unique; destinations are matched by exact value.
   */
  const val HUB = "hub"

  const val NOTIFICATIONS = "notifications"

  const val NOTIFY_AUTHORS = "notify_authors"

  const val MUTED_NOTIFY = "muted_notify"

  const val HIDDEN = "hidden"
}
