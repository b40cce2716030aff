/*
 * Records a reaction on a post by key and forwards the recommendation context to the repository,
 * or null if none is given.
 */
package org.elvefen.domain.usecase.reactions

import org.elvefen.domain.model.RecommendationContext
import org.elvefen.domain.repository.ReactionRepository

class ReactToPostUseCase(private val repository: ReactionRepository) {
  suspend operator fun invoke(
    postId: String,
    reactionKey: String,
    recommendationContext: RecommendationContext? = null
  ) {
    repository.react(postId, reactionKey, recommendationContext)
  }
}
