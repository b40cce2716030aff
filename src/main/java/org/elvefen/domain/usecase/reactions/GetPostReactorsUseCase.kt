/*
 * Fetches one page of the users who reacted to a post, resuming from a cursor if one is given.
 */
package org.elvefen.domain.usecase.reactions

import org.elvefen.domain.model.PostReactorsPage
import org.elvefen.domain.repository.ReactionRepository

class GetPostReactorsUseCase(private val repository: ReactionRepository) {
  /**
   * With no cursor the repository gets null, and the page size is 20 when limit is omitted.
   */
  suspend operator fun invoke(
    postId: String,
    cursor: String? = null,
    limit: Int = DEFAULT_LIMIT
  ): PostReactorsPage = repository.getReactors(postId, cursor, limit)

  private companion object {
    const val DEFAULT_LIMIT = 20
  }
}
