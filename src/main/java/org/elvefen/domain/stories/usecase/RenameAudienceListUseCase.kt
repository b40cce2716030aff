/*
 * Renames an audience list by its id through the audience list repository and returns the
 * AudienceList it yields.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.AudienceList
import org.elvefen.domain.stories.repository.AudienceListRepository

class RenameAudienceListUseCase(private val repository: AudienceListRepository) {
    suspend operator fun invoke(id: String, name: String): AudienceList = repository.renameList(id, name)
}
