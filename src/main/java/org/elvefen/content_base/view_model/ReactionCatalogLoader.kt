/*
 * Loads the reaction catalog through the view model's use case, passing the forceRefresh flag
 * straight through.
 */
package org.elvefen.content_base.view_model

import org.elvefen.domain.model.Reaction

class ReactionCatalogLoader(
    private val model: ContentFeedViewModel
) {
    suspend operator fun invoke(forceRefresh: Boolean): List<Reaction> {
        return model.deps.getReactionCatalogUseCase(forceRefresh = forceRefresh)
    }
}
