/*
 * Removes the reaction on a post, by its id, through the repository.
 */
package org.elvefen.domain.usecase.reactions

import org.elvefen.domain.repository.ReactionRepository

class UnreactPostUseCase(private val repository: ReactionRepository) {
  suspend operator fun invoke(postId: String) {
    repository.unreact(postId)
  }
}
