/*
 * Loads the story tray, forwarding forceRefresh, which defaults to false, to the repository.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.UserStory
import org.elvefen.domain.stories.repository.StoriesRepository

class GetStoryTrayUseCase(private val repository: StoriesRepository) {
    suspend operator fun invoke(forceRefresh: Boolean = false): List<UserStory> =
        repository.loadTray(forceRefresh)
}
