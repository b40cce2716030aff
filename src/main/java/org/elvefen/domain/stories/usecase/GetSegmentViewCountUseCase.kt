/*
 * Fetches a segment's view count; a null result passes straight through to the caller.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.repository.StoriesRepository

class GetSegmentViewCountUseCase(private val repository: StoriesRepository) {
    suspend operator fun invoke(segmentId: String): Long? =
        repository.loadViewCount(segmentId)
}
