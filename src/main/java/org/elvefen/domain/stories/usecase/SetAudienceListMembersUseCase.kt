/*
 * Sends an audience list id and a list of member ids to the repository's setMembers and returns
 * the resulting AudienceList.
 */
package org.elvefen.domain.stories.usecase

import org.elvefen.domain.stories.model.AudienceList
import org.elvefen.domain.stories.repository.AudienceListRepository

class SetAudienceListMembersUseCase(private val repository: AudienceListRepository) {
    suspend operator fun invoke(id: String, memberIds: List<String>): AudienceList =
        repository.setMembers(id, memberIds)
}
