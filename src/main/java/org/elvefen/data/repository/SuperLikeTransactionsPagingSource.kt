package org.elvefen.data.repository

import androidx.paging.PagingSource
import androidx.paging.PagingState
import org.elvefen.domain.model.SuperLikeTransaction
import java.util.concurrent.CancellationException

/**
 * Cursor-keyed paging source: the key is the cursor passed to [loadPage], and an empty next
 * cursor ends the list. Items already emitted are dropped by id across pages.
 */
class SuperLikeTransactionsPagingSource(
    private val loadPage: suspend (cursor: String?, limit: Int) -> SuperLikeTransactionsPage,
) : PagingSource<String, SuperLikeTransaction>() {

    /** Ids already emitted by this source. */
    private val seenIds = mutableSetOf<Long>()

    override suspend fun load(params: LoadParams<String>): LoadResult<String, SuperLikeTransaction> =
        try {
            // Clamped to 1..50; the initial load of 20 passes unchanged.
            val limit = params.loadSize.coerceIn(MIN_LIMIT, MAX_LIMIT)
            val page = loadPage(params.key, limit)
            val fresh = buildList {
                // Set.add returns false for an id already seen, so a page can shrink, even to
                // empty, while its next cursor still continues the list.
                for (tx in page.items) if (seenIds.add(tx.id)) add(tx)
            }
            LoadResult.Page(
                data = fresh,
                prevKey = null,
                nextKey = page.nextCursor.ifEmpty { null },
            )
        } catch (e: CancellationException) {
            // Cancellation must propagate instead of becoming a LoadResult.Error.
            throw e
        } catch (e: Exception) {
            LoadResult.Error(e)
        }

    // No refresh key: a refresh always starts from the first page (key = null).
    override fun getRefreshKey(state: PagingState<String, SuperLikeTransaction>): String? = null

    private companion object {
        const val MIN_LIMIT = 1
        const val MAX_LIMIT = 50
    }
}
