package org.elvefen.stories_v2

import org.elvefen.domain.stories.model.StoryAccess
import org.elvefen.domain.stories.model.UserStory

/** Seeds the viewer feed with the story of a [StoryAccess.Granted] access. */
private suspend fun resolveGrantedStories(access: StoryAccess): List<UserStory> =
    listOf((access as StoryAccess.Granted).story)
