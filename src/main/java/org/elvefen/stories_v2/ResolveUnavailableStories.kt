package org.elvefen.stories_v2

import org.elvefen.domain.stories.model.StoryAccess
import org.elvefen.domain.stories.model.UserStory

/** Single story from an [StoryAccess.Unavailable] feed item, seeded for the viewer. */
private suspend fun resolveUnavailableStories(access: StoryAccess): List<UserStory> =
    listOf((access as StoryAccess.Unavailable).story)
