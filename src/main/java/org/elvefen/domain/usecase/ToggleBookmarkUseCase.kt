/*
 * Sets a post's bookmark state through SocialActionRepository.
 */
package org.elvefen.domain.usecase

import org.elvefen.domain.repository.SocialActionRepository

/**
 * UseCase for toggling a bookmark (save) status.
 */
class ToggleBookmarkUseCase(
    private val repository: SocialActionRepository
) {
    suspend operator fun invoke(postId: Long, save: Boolean) {
        // The flag picks the call directly: true runs addBookmark and false runs removeBookmark;
        // the current state is never read first.
        if (save) {
            repository.addBookmark(postId)
        } else {
            repository.removeBookmark(postId)
        }
    }
}
