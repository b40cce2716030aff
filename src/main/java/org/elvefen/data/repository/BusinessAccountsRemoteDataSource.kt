/*
 * Loads one page of business accounts, optionally filtered by category, on the IO dispatcher. It
 * checks the limit, calls the API, decodes the protobuf body and maps it to a domain page. A
 * server error is thrown as an exception.
 */
package org.elvefen.data.repository

import clientapi.business.v1.ListBusinessAccountsResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.elvefen.data.mapper.toDomain
import org.elvefen.domain.model.BusinessAccountPage
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.toException

/** Remote source for the business-accounts list. */
class BusinessAccountsRemoteDataSource(private val api: SocialV2Api) {

  suspend fun getAccounts(
    limit: Int,
    cursor: String?,
    categoryId: String? = null
  ): BusinessAccountPage = withContext(Dispatchers.IO) {
    // A limit of 0 or 51 throws IllegalArgumentException before any network call is made.
    require(limit in 1..50) { "Business accounts limit must be in 1..50" }
    val call = api.getBusinessAccounts(categoryId = categoryId, cursor = cursor, limit = limit)
    // The cursor check also applies to a first request. A null request cursor with a null next
    // cursor counts as equal, so the page is returned with hasMore forced to false.
    when (val result = call.decodeProto { ListBusinessAccountsResponse.ADAPTER.decode(it) }) {
      is ClientApiResult.Success -> result.data.toDomain().let { page ->
        // If the server echoes the request cursor as next_cursor, end paging so the same page isn't fetched again.
        if (page.nextCursor == cursor) page.copy(nextCursor = null, hasMore = false) else page
      }
      is ClientApiResult.Error -> throw result.toException()
    }
  }
}
