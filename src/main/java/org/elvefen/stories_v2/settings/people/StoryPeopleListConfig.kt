package org.elvefen.stories_v2.settings.people

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Presentation config for one per-author setting list: the copy and icons
 * that drive a list-of-people section.
 */
data class StoryPeopleListConfig(
  @StringRes val title: Int,
  @StringRes val caption: Int,
  /** The per-row action label. */
  @StringRes val actionLabel: Int,
  @DrawableRes val emptyIcon: Int,
  @StringRes val emptyText: Int
)
