/*
 * Suspends the calling coroutine until the pager's animated scroll to the given page finishes.
 */
package org.elvefen.super_like.transactions.compose

import androidx.compose.foundation.pager.PagerState

// 指定ページへアニメーション付きでスクロールする。
private suspend fun animateToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page = page)
}
