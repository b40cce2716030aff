/*
 * Exposes paged Super Like transactions for each filter as rows with date headers between them,
 * and hides deleted entries before the deletion finishes. Each filter's flow is built once and
 * reused. Its paging data is cached in the view-model scope and then combined with one shared set
 * of deleted ids, so a delete call filters every stream at once.
 */
package org.elvefen.super_like.transactions.view_model

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.filter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.elvefen.domain.model.SuperLikeTransactionFilter
import org.elvefen.domain.usecase.super_like.DeleteSuperLikeTransactionUseCase
import org.elvefen.domain.usecase.super_like.GetSuperLikeTransactionsUseCase
import org.elvefen.super_like.transactions.state.TxListItem
import androidx.paging.insertSeparators
import androidx.paging.map
import org.elvefen.domain.model.SuperLikeTransaction
import org.elvefen.super_like.transactions.state.dateGroupOf

class SuperLikeTransactionsViewModel(
	private val getTransactions: GetSuperLikeTransactionsUseCase,
	private val deleteTransaction: DeleteSuperLikeTransactionUseCase
) : ViewModel() {

	/**
	 * Returns the same cached stream for repeated calls with an equal filter instead of loading
	 * again.
	 */
	private val streams = HashMap<SuperLikeTransactionFilter, Flow<PagingData<TxListItem>>>()
	/**
	 * Ids hidden from every stream. An id is removed from the set only when its deletion throws.
	 */
	private val deletedIds = MutableStateFlow<Set<Long>>(emptySet())

	fun transactions(filter: SuperLikeTransactionFilter): Flow<PagingData<TxListItem>> =
		streams.getOrPut(filter) {
			getTransactions(filter)
				.map { it.withDateHeaders() }
				.cachedIn(viewModelScope)
				.combine(deletedIds) { pagingData, deleted ->
					pagingData.filter { item -> item !is TxListItem.Entry || item.transaction.id !in deleted }
				}
		}

	// Hides the entry immediately and restores it if the deletion fails.
	fun delete(id: Long) {
		// Calling this again for an id that is already hidden does nothing, so no second delete
		// request is sent.
		if (id in deletedIds.value) return
		deletedIds.update { it + id }
		viewModelScope.launch {
			runCatching { deleteTransaction(id) }
				.onFailure { deletedIds.update { ids -> ids - id } }
		}
	}
}

/**
 * Converts raw transactions into rows with section headers.
 *
 * Header check: compare the date group of each item with the previous one; emit
 * [TxListItem.Header] when the group changes.
 */
internal fun PagingData<SuperLikeTransaction>.withDateHeaders(): PagingData<TxListItem> =
    this
        .map<SuperLikeTransaction, TxListItem> { TxListItem.Entry(it) }
        .insertSeparators { before: TxListItem?, after: TxListItem? ->
            val afterEntry = after as? TxListItem.Entry
            // At the end of the list after is null, so no header is added there.
            if (afterEntry == null) null
            else {
                val afterGroup = dateGroupOf(afterEntry.transaction.timestampMillis)
                // At the start of the list before is null, so the first entry always gets a
                // header. For example, entries from today, today and yesterday give Header(Today),
                // E, E, Header(Yesterday), E. Two Older groups are equal when their labels match.
                val beforeGroup = (before as? TxListItem.Entry)?.let { dateGroupOf(it.transaction.timestampMillis) }
                if (beforeGroup != afterGroup) TxListItem.Header(afterGroup) else null
            }
        }
