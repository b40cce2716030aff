/*
 * Hands an author id to the stories repository's pushFavoriteAuthor and returns its result as is.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.repository.StoriesRepository

/** Promote an author to "favorites". */
class SetPushFavoriteUseCase(private val repository: StoriesRepository) {
    suspend operator fun invoke(authorId: String) = repository.pushFavoriteAuthor(authorId)
}
