/*
 * Loads one author's reel by authorId; unlike the own-reel call, the result is non-null.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.UserStory
import org.elvefen.domain.stories.repository.StoriesRepository

class GetUserReelUseCase(private val repository: StoriesRepository) {
    suspend operator fun invoke(authorId: String): UserStory =
        repository.loadReel(authorId)
}
