/*
 * Follows or unfollows a user by id, picking follow or unfollow on SocialActionRepository from the
 * boolean flag.
 */
package org.elvefen.domain.usecase

import org.elvefen.domain.repository.SocialActionRepository
import org.elvefen.request.models.FromServerException

/**
 * UseCase for toggling follow status for a user.
 */
class ToggleFollowUseCase(
    private val repository: SocialActionRepository
) {
    /**
     * Declared so that Java callers see the checked exception; a FromServerException from the
     * repository is not caught here.
     */
    @Throws(FromServerException::class)
    suspend operator fun invoke(userId: Int, follow: Boolean) {
        if (follow) {
            repository.follow(userId)
        } else {
            repository.unfollow(userId)
        }
    }
}
