/*
 * Fetches one segment's content from the stories repository by author id and segment id.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.SegmentContent
import org.elvefen.domain.stories.repository.StoriesRepository

/** Load the content of a story segment. */
class LoadStorySegmentUseCase(private val repository: StoriesRepository) {
    /**
     * The declared result is SegmentContent.Ready, so callers get that type back directly.
     */
    suspend operator fun invoke(authorId: String, segmentId: String): SegmentContent.Ready =
        repository.loadSegment(authorId, segmentId)
}
