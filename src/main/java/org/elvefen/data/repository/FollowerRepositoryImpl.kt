/*
 * Fetches one page of followers from the social API, decodes the protobuf body and maps it into a
 * domain AudiencePage; an Error result is turned into an exception and thrown instead of returned.
 */
package org.elvefen.data.repository

import clientapi.followers.v1.FollowerListResponse
import org.elvefen.data.audience.toAudiencePerson
import org.elvefen.domain.audience.model.AudiencePage
import org.elvefen.domain.repository.FollowerRepository
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.toException

class FollowerRepositoryImpl(
    private val api: SocialV2Api,
) : FollowerRepository {

    override suspend fun getFollowers(cursor: String?, limit: Int): AudiencePage {
        val response = api.getFollowers(cursor = cursor, limit = limit)
        val decoded = response.decodeProto { FollowerListResponse.ADAPTER.decode(it) }
        return when (decoded) {
            is ClientApiResult.Success -> {
                val body = decoded.data
                // An empty cursor string from the server becomes a null nextCursor, which marks
                // that no further page was offered.
                AudiencePage(
                    users = body.users.map { it.toAudiencePerson() },
                    nextCursor = body.cursor.ifEmpty { null },
                )
            }
            is ClientApiResult.Error -> throw decoded.toException()
        }
    }
}
