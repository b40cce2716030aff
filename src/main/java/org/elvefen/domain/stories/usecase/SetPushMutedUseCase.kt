/*
 * Hands an author id to the stories repository's pushMuteAuthor and returns its result as is.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.repository.StoriesRepository

/** Push-mute an author's stories. */
class SetPushMutedUseCase(private val repository: StoriesRepository) {
    suspend operator fun invoke(authorId: String) = repository.pushMuteAuthor(authorId)
}
