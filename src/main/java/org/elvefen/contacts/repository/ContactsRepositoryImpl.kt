/*
 * Implements username search by passing each argument unchanged to SocialApi and returning its
 * response as is.
 */
package org.elvefen.contacts.repository

import org.elvefen.request.api.SocialApi
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.models.SocialResponse
import org.elvefen.request.models.UsersResponse

class ContactsRepositoryImpl(
    val socialApi: SocialApi, val api: SocialV2Api
) : ContactsRepository {
    override suspend fun searchUsersByUsername(query: String?, limit: Int, cursor: String?, businessUser: Int?): SocialResponse<UsersResponse> {
        return socialApi.searchUsersByUsername(query, limit, cursor, businessUser)
    }
}
