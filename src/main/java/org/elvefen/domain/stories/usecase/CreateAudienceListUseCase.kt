/*
 * Forwards an audience-list creation straight to the repository and adds no validation of its own.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.AudienceList
import org.elvefen.domain.stories.model.AudienceListKind
import org.elvefen.domain.stories.repository.AudienceListRepository

/** Creates a custom audience list. */
class CreateAudienceListUseCase(private val repository: AudienceListRepository) {
    /**
     * An empty name or empty memberIds pass through unchecked.
     */
    suspend operator fun invoke(kind: AudienceListKind, name: String, memberIds: List<String>): AudienceList =
        repository.createList(kind, name, memberIds)
}
