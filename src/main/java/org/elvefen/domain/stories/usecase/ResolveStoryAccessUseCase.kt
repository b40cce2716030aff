package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.StoryAccess
import org.elvefen.domain.stories.repository.StoriesRepository

/** Resolve the viewer's access to a story. */
class ResolveStoryAccessUseCase(private val repository: StoriesRepository) {
    /**
     * storyId is the only input forwarded to resolveAccess. No viewer argument is passed.
     */
    suspend operator fun invoke(storyId: String): StoryAccess = repository.resolveAccess(storyId)
}
