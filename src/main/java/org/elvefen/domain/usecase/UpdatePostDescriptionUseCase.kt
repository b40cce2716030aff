/*
 * Changes a post's description by forwarding its id and text to
 * SocialActionRepository.updateDescription.
 */
package org.elvefen.domain.usecase

import org.elvefen.domain.repository.SocialActionRepository

/**
 * UseCase for updating a post's description.
 */
class UpdatePostDescriptionUseCase(
    private val repository: SocialActionRepository
) {
    /**
     * A null description is passed through as is.
     */
    suspend operator fun invoke(postId: Long, description: String?) {
        repository.updateDescription(postId, description)
    }
}
