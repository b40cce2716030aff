package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.StoryDraft
import org.elvefen.domain.stories.repository.StoryUploadRepository

/**
 * Publish a composed story. [mediaId] is the id of the already uploaded media, if any.
 */
class PublishStoryUseCase(private val repository: StoryUploadRepository) {
    /**
     * Returns the repository's id string unchanged. A null mediaId is forwarded as is for stories
     * without media.
     */
    suspend operator fun invoke(draft: StoryDraft, mediaId: String?): String = repository.publishStory(draft, mediaId)
}
