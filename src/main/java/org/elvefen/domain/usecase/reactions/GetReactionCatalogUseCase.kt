/*
 * Loads the reaction catalog from the repository, and forceRefresh is false unless set.
 */
package org.elvefen.domain.usecase.reactions

import org.elvefen.domain.repository.ReactionRepository

class GetReactionCatalogUseCase(private val repository: ReactionRepository) {
    suspend operator fun invoke(forceRefresh: Boolean = false) = repository.getCatalog(forceRefresh)
}
