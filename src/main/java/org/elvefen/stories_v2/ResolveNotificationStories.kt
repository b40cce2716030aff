package org.elvefen.stories_v2

import org.elvefen.domain.stories.model.StorySegment
import org.elvefen.domain.stories.model.UserStory

/**
 * Synthesizes a one-item [UserStory] holding only the notification's [StorySegment].
 */
private suspend fun resolveNotificationStories(story: UserStory, onlySegment: StorySegment): List<UserStory> =
    // Keeps the first field, swaps in the single segment and resets the Int field after it to 0.
    listOf(story.copy(story.component1(), listOf(onlySegment), 0))
