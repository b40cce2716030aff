package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.repository.StoriesRepository

/** Set the viewer's "story push notifications" opt-in. Thin pass-through to [StoriesRepository]. */
class SetStoriesPushUseCase(private val repository: StoriesRepository) {
    /**
     * The flag is forwarded as is, so false opts out through the same call.
     */
    suspend operator fun invoke(enabled: Boolean) = repository.setStoriesPushEnabled(enabled)
}
