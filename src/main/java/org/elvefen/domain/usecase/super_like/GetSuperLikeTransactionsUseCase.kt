/*
 * Returns the repository's Flow of paged super like transactions that match a filter, unchanged.
 * It is not a suspend function, so it can be called outside a coroutine, and the caller collects
 * the flow.
 */
package org.elvefen.domain.usecase.super_like

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import org.elvefen.domain.model.SuperLikeTransaction
import org.elvefen.domain.model.SuperLikeTransactionFilter
import org.elvefen.domain.repository.SuperLikeTransactionRepository

class GetSuperLikeTransactionsUseCase(
  private val repository: SuperLikeTransactionRepository
) {
  operator fun invoke(
    filter: SuperLikeTransactionFilter
  ): Flow<PagingData<SuperLikeTransaction>> = repository.transactions(filter)
}
