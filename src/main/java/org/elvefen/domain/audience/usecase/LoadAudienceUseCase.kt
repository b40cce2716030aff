package org.elvefen.domain.audience.usecase

import org.elvefen.domain.audience.model.AUDIENCE_PAGE_SIZE
import org.elvefen.domain.audience.model.AudiencePage
import org.elvefen.domain.audience.model.AudienceSource
import org.elvefen.domain.repository.ContactRepository
import org.elvefen.domain.repository.FollowerRepository

/**
 * Loads one page of an audience from the chosen [AudienceSource], dispatching to the
 * follower graph ([FollowerRepository]) or the contacts ([ContactRepository]).
 */
class LoadAudienceUseCase(
    private val followerRepository: FollowerRepository,
    private val contactRepository: ContactRepository,
) {
    /**
     * cursor and limit pass unchanged to the chosen repository; limit defaults to
     * AUDIENCE_PAGE_SIZE (20).
     */
    suspend operator fun invoke(
        source: AudienceSource,
        cursor: String?,
        limit: Int = AUDIENCE_PAGE_SIZE,
    ): AudiencePage = when (source) {
        // The when has no else branch, so adding an AudienceSource fails compilation until it is
        // handled here.
        AudienceSource.FOLLOWERS -> followerRepository.getFollowers(cursor, limit)
        AudienceSource.CONTACTS -> contactRepository.getContacts(cursor, limit)
    }
}
