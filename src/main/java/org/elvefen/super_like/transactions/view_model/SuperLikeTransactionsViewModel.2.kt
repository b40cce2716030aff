package org.elvefen.super_like.transactions.view_model

import androidx.paging.PagingData
import androidx.paging.insertSeparators
import androidx.paging.map
import org.elvefen.domain.model.SuperLikeTransaction
import org.elvefen.super_like.transactions.state.TxListItem
import org.elvefen.super_like.transactions.state.dateGroupOf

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
            // A null or non-entry `after` (the end of the list) gets no header, so a header never
            // trails the last row.
            if (afterEntry == null) null
            else {
                val afterGroup = dateGroupOf(afterEntry.transaction.timestampMillis)
                // At the start of the list `before` is null, so `beforeGroup` is null and a header
                // always precedes the first entry.
                val beforeGroup = (before as? TxListItem.Entry)?.let { dateGroupOf(it.transaction.timestampMillis) }
                if (beforeGroup != afterGroup) TxListItem.Header(afterGroup) else null
            }
        }
