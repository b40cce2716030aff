/*
 * Hands an author id to the stories repository's muteAuthor and returns its result as is.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.repository.StoriesRepository

/** Mute an author's stories. */
class MuteStoryAuthorUseCase(private val repository: StoriesRepository) {
    suspend operator fun invoke(authorId: String) = repository.muteAuthor(authorId)
}
