/*
 * Fetches the user's own reel via myStories; the result is nullable, so callers must handle having
 * no story.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.UserStory
import org.elvefen.domain.stories.repository.StoriesRepository

class GetMyStoryUseCase(private val repository: StoriesRepository) {
    suspend operator fun invoke(forceRefresh: Boolean = false): UserStory? =
        repository.myStories(forceRefresh)
}
