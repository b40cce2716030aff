/*
 * Contract for paged username search of users, with a limit, optional cursor and business-user
 * filter.
 */
package org.elvefen.contacts.repository

import org.elvefen.request.models.SocialResponse
import org.elvefen.request.models.UsersResponse

interface ContactsRepository {
    suspend fun searchUsersByUsername(query: String?, limit: Int, cursor: String? = null, businessUser: Int? = null): SocialResponse<UsersResponse>
}
