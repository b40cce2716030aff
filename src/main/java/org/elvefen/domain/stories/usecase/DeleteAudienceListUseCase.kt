/*
 * Hands a list deletion to the repository and returns its Boolean result unchanged.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.repository.AudienceListRepository

/** Deletes a custom audience list. */
class DeleteAudienceListUseCase(private val repository: AudienceListRepository) {
    suspend operator fun invoke(id: String): Boolean =
        repository.deleteList(id)
}
