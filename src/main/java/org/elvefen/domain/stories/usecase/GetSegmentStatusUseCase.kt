/*
 * Reads a published segment's status from the upload repository once per call; any repeated
 * polling is up to the caller.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.SegmentStatus
import org.elvefen.domain.stories.repository.StoryUploadRepository

class GetSegmentStatusUseCase(private val repository: StoryUploadRepository) {
    suspend operator fun invoke(segmentId: String): SegmentStatus =
        repository.getSegmentStatus(segmentId)
}
