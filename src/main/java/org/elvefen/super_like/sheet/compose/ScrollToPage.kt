/*
 * Animates the pager to the target page and suspends until the scroll finishes.
 */
package org.elvefen.super_like.sheet.compose

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToPage(state: PagerState, target: Int) {
  state.animateScrollToPage(target)
}
