/*
 * Updates a post's settings by forwarding the id, the PostSettingsUpdate and a visibility value to
 * SocialActionRepository.updateSettings.
 */
package org.elvefen.domain.usecase

import org.elvefen.domain.repository.SocialActionRepository
import org.elvefen.request.models.PostSettingsUpdate

/**
 * UseCase for updating post settings.
 */
class UpdatePostSettingsUseCase(
    private val repository: SocialActionRepository
) {
    /**
     * The visibleState Int travels separately from settings, and neither is checked here.
     */
    suspend operator fun invoke(postId: Long, settings: PostSettingsUpdate, visibleState: Int) {
        repository.updateSettings(postId, settings, visibleState)
    }
}
