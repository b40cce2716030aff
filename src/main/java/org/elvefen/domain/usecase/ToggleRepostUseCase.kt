/*
 * Sets a post's repost state through SocialActionRepository.
 */
package org.elvefen.domain.usecase

import org.elvefen.domain.repository.SocialActionRepository

/**
 * UseCase for toggling repost status of a post.
 */
class ToggleRepostUseCase(
    private val repository: SocialActionRepository
) {
    suspend operator fun invoke(postId: Long, repost: Boolean) {
        // True calls createRepost and false calls deleteRepost; the prior state is never checked
        // first.
        if (repost) {
            repository.createRepost(postId)
        } else {
            repository.deleteRepost(postId)
        }
    }
}
