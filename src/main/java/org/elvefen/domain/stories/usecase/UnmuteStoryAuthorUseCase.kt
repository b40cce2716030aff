/*
 * Hands an author id to the stories repository's unmuteAuthor and returns its result as is.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.repository.StoriesRepository

/** Unmute an author's stories. */
class UnmuteStoryAuthorUseCase(private val repository: StoriesRepository) {
    suspend operator fun invoke(authorId: String) = repository.unmuteAuthor(authorId)
}
