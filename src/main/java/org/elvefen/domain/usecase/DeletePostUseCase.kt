/*
 * Deletes a post by forwarding its id to SocialActionRepository.deletePost; repository failures
 * reach the caller.
 */
package org.elvefen.domain.usecase

import org.elvefen.domain.repository.SocialActionRepository

/**
 * UseCase for deleting a post.
 */
class DeletePostUseCase(
    private val repository: SocialActionRepository
) {
    suspend operator fun invoke(postId: Long) {
        repository.deletePost(postId)
    }
}
