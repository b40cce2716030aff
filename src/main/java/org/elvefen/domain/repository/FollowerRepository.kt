/*
 * Declares cursor-paged follower loading into an AudiencePage, with limit defaulting to 20.
 */
package org.elvefen.domain.repository

import org.elvefen.domain.audience.model.AudiencePage

interface FollowerRepository {
    suspend fun getFollowers(cursor: String?, limit: Int = 20): AudiencePage
}
