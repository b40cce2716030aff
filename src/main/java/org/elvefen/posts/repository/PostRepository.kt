package org.elvefen.posts.repository

import org.elvefen.domain.repository.SocialActionRepository
import org.elvefen.request.models.PostSettingsUpdate

/**
 * Edits of one's own post made from the edit sheets (caption, comment/download settings and
 * audience). Failures are thrown to the caller.
 */
class PostRepository(private val socialActionRepository: SocialActionRepository) {

    suspend fun updatePostDescription(postId: Long, description: String?) {
        socialActionRepository.updateDescription(postId, description)
    }

    suspend fun updatePostSettings(postId: Long, settings: PostSettingsUpdate, visibleState: Int) {
        socialActionRepository.updateSettings(postId, settings, visibleState)
    }
}
