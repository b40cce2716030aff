package org.elvefen.domain.audience.model

/** Where an audience page is loaded from. */
enum class AudienceSource {
    /**
     * LoadAudienceUseCase reads FOLLOWERS from FollowerRepository and CONTACTS from
     * ContactRepository.
     */
    FOLLOWERS,
    CONTACTS,
}

/** Page size shared by every audience source. */
const val AUDIENCE_PAGE_SIZE = 20
