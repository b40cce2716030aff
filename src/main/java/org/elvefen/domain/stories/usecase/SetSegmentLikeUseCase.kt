/*
 * Likes or unlikes one segment by id through the stories repository.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.repository.StoriesRepository

/** Like / unlike a viewed segment. */
class SetSegmentLikeUseCase(private val repository: StoriesRepository) {
    /**
     * If liked is true, likeSegment runs, and otherwise unlikeSegment runs; the result is that
     * call's value.
     */
    suspend operator fun invoke(segmentId: String, liked: Boolean) =
        if (liked) repository.likeSegment(segmentId) else repository.unlikeSegment(segmentId)
}
