/*
 * Loads all of the user's audience lists from the repository in one unpaged call.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.AudienceList
import org.elvefen.domain.stories.repository.AudienceListRepository

/** Loads the user's custom audience lists. */
class GetAudienceListsUseCase(private val repository: AudienceListRepository) {
    suspend operator fun invoke(): List<AudienceList> =
        repository.getLists()
}
