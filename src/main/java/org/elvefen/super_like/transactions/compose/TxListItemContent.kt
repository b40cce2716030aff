/*
 * Picks how one lazy list slot is drawn by reading the paging item at its index, then gives entry
 * rows their group-position flags and a click callback bound to their transaction.
 */
package org.elvefen.super_like.transactions.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.paging.compose.LazyPagingItems
import org.elvefen.domain.model.SuperLikeTransaction
import org.elvefen.super_like.about.compose.AboutPalette
import org.elvefen.super_like.transactions.state.TxListItem

// TxListItemContent は 1 件分のリスト項目を描画する。Header はセクション見出し、
// Entry は取引行、null はプレースホルダ（Shimmer 行）。
@Composable
private fun LazyItemScope.TxListItemContent(
    index: Int,
    pagingItems: LazyPagingItems<TxListItem>,
    palette: AboutPalette,
    onTransactionClick: (SuperLikeTransaction) -> Unit,
) {
    // Indexing LazyPagingItems yields null for a slot not loaded yet, and the access lets Paging
    // load nearby pages.
    when (val item = pagingItems[index]) {
        is TxListItem.Header -> TxDateHeader(item.group, palette)
        is TxListItem.Entry -> {
            // The first and last flags come from the paging items and index. The remember block is
            // keyed on both the callback and the item, so the same click lambda is reused across
            // recompositions until either changes.
            TxRow(
                tx = item.transaction,
                palette = palette,
                isFirstInGroup = isFirstInGroup(pagingItems, index),
                isLastInGroup = isLastInGroup(pagingItems, index),
                onClick = remember(onTransactionClick, item) { { onTransactionClick(item.transaction) } },
            )
        }
        // Placeholder rows always get both group flags as false, whatever sits beside them.
        null -> TxRowShimmer(palette, isFirstInGroup = false, isLastInGroup = false)
    }
}
