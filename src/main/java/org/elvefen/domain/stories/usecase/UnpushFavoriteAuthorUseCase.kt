/*
 * Hands an author id to the stories repository's unpushFavoriteAuthor and returns that call's
 * result as is.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.repository.StoriesRepository

/** Remove an author from "favorites". */
class UnpushFavoriteAuthorUseCase(private val repository: StoriesRepository) {
    suspend operator fun invoke(authorId: String) = repository.unpushFavoriteAuthor(authorId)
}
