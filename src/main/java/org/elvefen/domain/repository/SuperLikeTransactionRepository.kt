package org.elvefen.domain.repository

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import org.elvefen.domain.model.SuperLikeTransaction
import org.elvefen.domain.model.SuperLikeTransactionFilter

/** The Super Like transaction history, paged, and deleting one entry. */
interface SuperLikeTransactionRepository {
    fun transactions(filter: SuperLikeTransactionFilter): Flow<PagingData<SuperLikeTransaction>>

    suspend fun deleteTransaction(id: Long)
}
