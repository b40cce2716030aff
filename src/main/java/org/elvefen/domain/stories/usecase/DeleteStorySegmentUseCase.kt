/*
 * Deletes a story segment by delegating to the stories repository, returning its Boolean.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.repository.StoriesRepository

class DeleteStorySegmentUseCase(private val repository: StoriesRepository) {
    suspend operator fun invoke(segmentId: String): Boolean =
        repository.deleteSegment(segmentId)
}
