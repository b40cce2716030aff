/*
 * Lets the append-loading spinner be placed as a lazy list item.
 */
package org.elvefen.super_like.transactions.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.elvefen.super_like.about.compose.AboutPalette

// 末尾（APPEND）ロード中のスピナー項目。
@Composable
private fun LazyItemScope.TxAppendSpinnerItem(palette: AboutPalette) {
    // Forwards only the palette; no paging state is read here.
    TxAppendSpinner(palette)
}
