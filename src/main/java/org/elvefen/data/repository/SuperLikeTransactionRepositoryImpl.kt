/*
 * Exposes super-like transaction history as a paged flow and deletes single transactions through
 * the same API. Each paging source wraps loadPage with the chosen filter, which calls the API with
 * the source's cursor and limit and maps the DTOs to domain items. Unsuccessful responses become
 * exceptions via toApiException; the paging source turns them into load errors, while
 * deleteTransaction throws them to its caller.
 */
package org.elvefen.data.repository

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import org.elvefen.base.exceptions.getApiError
import org.elvefen.data.mapper.toDomain
import org.elvefen.domain.model.SuperLikeTransaction
import org.elvefen.domain.model.SuperLikeTransactionFilter
import org.elvefen.domain.repository.SuperLikeTransactionRepository
import org.elvefen.request.ErrorResponse
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.models.SuperLikeTransactionDto
import retrofit2.Response

/**
 * Super-like transaction history, paged by cursor through [SuperLikeTransactionsPagingSource].
 * Deletion is a plain suspend call.
 */
class SuperLikeTransactionRepositoryImpl(
    private val api: SocialV2Api,
) : SuperLikeTransactionRepository {

    /**
     * The factory builds a new paging source, with its own set of seen ids, each time the Pager
     * asks for one.
     */
    override fun transactions(filter: SuperLikeTransactionFilter): Flow<PagingData<SuperLikeTransaction>> =
        Pager(
            config = PagingConfig(pageSize = PAGE_SIZE, enablePlaceholders = false, initialLoadSize = PAGE_SIZE),
            pagingSourceFactory = { SuperLikeTransactionsPagingSource { cursor, limit -> loadPage(filter, cursor, limit) } },
        ).flow

    override suspend fun deleteTransaction(id: Long) {
        val response = api.deleteTransaction(id)
        if (!response.isSuccessful) throw response.toApiException()
    }

    suspend fun loadPage(filter: SuperLikeTransactionFilter, cursor: String?, limit: Int): SuperLikeTransactionsPage {
        val response = api.getSuperLikeTransactions(filter.toQuery(), limit, cursor)
        if (!response.isSuccessful) throw response.toApiException()
        // A missing body yields an empty cursor, which the paging source treats as the end of the
        // list.
        val dto = response.body() ?: return SuperLikeTransactionsPage(emptyList(), "")
        return SuperLikeTransactionsPage(
            items = dto.items.map(SuperLikeTransactionDto::toDomain),
            nextCursor = dto.nextCursor,
        )
    }

    private fun SuperLikeTransactionFilter.toQuery(): String = when (this) {
        SuperLikeTransactionFilter.ALL -> "all"
        SuperLikeTransactionFilter.INCOMING -> "in"
        SuperLikeTransactionFilter.OUTGOING -> "out"
    }

    /** Error for a non-2xx response, preferring the server's error code and message over the HTTP code. */
    private fun Response<*>.toApiException(): RuntimeException {
        val parsed = try {
            errorBody()?.let { GSON.fromJson(it.string(), ErrorResponse::class.java) }
        } catch (t: Throwable) {
            // An unreadable or unparsable error body falls back to the HTTP status and no message.
            null
        }
        // A server code of 0 counts as absent, so for example code 0 on an HTTP 404 gives 404.
        val code = parsed?.code?.takeIf { it != 0 } ?: code()
        return getApiError(code, parsed?.message)
    }

    private companion object {
        const val PAGE_SIZE = 20
        val GSON = Gson()
    }
}
