/*
 * Fetches a single audience list by id through the repository, with no caching or checks here.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.AudienceList
import org.elvefen.domain.stories.repository.AudienceListRepository

/** Reads one audience list. */
class GetAudienceListUseCase(private val repository: AudienceListRepository) {
    suspend operator fun invoke(id: String): AudienceList =
        repository.getList(id)
}
