/*
 * Fetches one cursor-paged slice of the viewers of a segment from the repository.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.StoryViewersPage
import org.elvefen.domain.stories.repository.StoriesRepository

class GetStoryViewersUseCase(private val repository: StoriesRepository) {
    /**
     * With both defaults, a call with only segmentId asks for the first page (null cursor) of 30
     * viewers.
     */
    suspend operator fun invoke(
        segmentId: String,
        cursor: String? = null,
        limit: Int = DEFAULT_LIMIT,
    ): StoryViewersPage =
        repository.loadViewers(segmentId, cursor, limit)

    private companion object {
        const val DEFAULT_LIMIT = 30
    }
}
