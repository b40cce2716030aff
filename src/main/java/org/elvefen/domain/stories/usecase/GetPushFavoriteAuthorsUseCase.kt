/*
 * Pages through authors marked as push favorites by forwarding a cursor and limit to the
 * repository.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.StoryAuthorPage
import org.elvefen.domain.stories.repository.StoriesRepository

class GetPushFavoriteAuthorsUseCase(private val repository: StoriesRepository) {
    /**
     * When limit is omitted, PAGE_SIZE applies, so each page asks for 40 authors.
     */
    suspend operator fun invoke(cursor: String?, limit: Int = PAGE_SIZE): StoryAuthorPage =
        repository.loadPushFavoriteAuthors(cursor, limit)

    private companion object {
        const val PAGE_SIZE = 40
    }
}
