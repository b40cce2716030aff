/*
 * Adapts the append-error retry row so a lazy list can show it as an item, tying its retry action
 * to the paging items.
 */
package org.elvefen.super_like.transactions.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.paging.compose.LazyPagingItems
import org.elvefen.super_like.about.compose.AboutPalette
import org.elvefen.super_like.transactions.state.TxListItem

// 末尾（APPEND）の再試行項目。再試行で retry() を呼ぶ。
@Composable
private fun LazyItemScope.TxAppendRetryItem(
    palette: AboutPalette,
    items: LazyPagingItems<TxListItem>,
) {
    // The bound reference items::retry asks Paging to retry failed loads; the palette passes
    // through unchanged.
    TxAppendRetry(palette = palette, onRetry = items::retry)
}
