/*
 * Asks the upload repository for upload targets for one story media file and returns the
 * StoryUploadTargets it gives back.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.StoryKind
import org.elvefen.domain.stories.model.StoryUploadTargets
import org.elvefen.domain.stories.repository.StoryUploadRepository

/** Request upload targets for a story media file. */
class InitMediaUploadUseCase(private val repository: StoryUploadRepository) {
    /**
     * Every argument is passed on unchanged, and duration is null when the caller leaves it out.
     */
    suspend operator fun invoke(
        kind: StoryKind,
        contentType: String,
        sizeBytes: Long,
        filename: String,
        duration: Int? = null,
    ): StoryUploadTargets = repository.initMediaUpload(kind, contentType, sizeBytes, filename, duration)
}
