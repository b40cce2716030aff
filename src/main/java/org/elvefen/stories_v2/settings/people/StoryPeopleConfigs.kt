/*
 * Holds three shared StoryPeopleListConfig values that pair string and drawable resource ids, so
 * callers pick a list's title, caption, row action and empty-state copy by referencing one of
 * them.
 */
package org.elvefen.stories_v2.settings.people

import org.thoughtcrime.securesms.R

/** The fixed, canned configs for the three per-author lists. */
object StoryPeopleConfigs {

  /**
   * Created once, when the object is first used; equality compares all five resource ids.
   */
  val Hidden = StoryPeopleListConfig(
    title = R.string.story_hidden_title,
    caption = R.string.story_hidden_caption,
    actionLabel = R.string.story_hidden_show,
    emptyIcon = R.drawable.ic_hide_target,
    emptyText = R.string.story_hidden_empty
  )

  val NotifyAuthors = StoryPeopleListConfig(
    title = R.string.story_settings_notify_authors,
    caption = R.string.story_settings_notify_caption,
    actionLabel = R.string.story_settings_notify_action,
    emptyIcon = R.drawable.ic_bell_24,
    emptyText = R.string.story_settings_notify_empty
  )

  /**
   * Uses the disabled-bell icon where NotifyAuthors uses the plain bell.
   */
  val MutedNotify = StoryPeopleListConfig(
    title = R.string.story_settings_muted_notify,
    caption = R.string.story_settings_muted_notify_caption,
    actionLabel = R.string.story_settings_muted_notify_action,
    emptyIcon = R.drawable.ic_bell_disabled_24,
    emptyText = R.string.story_settings_muted_notify_empty
  )
}
