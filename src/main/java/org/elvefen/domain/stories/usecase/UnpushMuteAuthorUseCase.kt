/*
 * Hands an author id to the stories repository's unpushMuteAuthor and returns its result as is.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.repository.StoriesRepository

/** Clear an author's "push-mute". */
class UnpushMuteAuthorUseCase(private val repository: StoriesRepository) {
    suspend operator fun invoke(authorId: String) = repository.unpushMuteAuthor(authorId)
}
