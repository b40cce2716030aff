package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.repository.StoryUploadRepository

/** Upload the media file to [uploadUrl], reporting progress through [onProgress]. */
class UploadStoryMediaUseCase(private val repository: StoryUploadRepository) {
    suspend operator fun invoke(uploadUrl: String, filePath: String, contentType: String, onProgress: (Float) -> Unit) {
        // Any result of uploadMedia is dropped, because the block body makes this function return
        // Unit.
        repository.uploadMedia(uploadUrl, filePath, contentType, onProgress)
    }
}
