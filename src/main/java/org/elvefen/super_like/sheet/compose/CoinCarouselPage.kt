/*
 * Draws one pager page for a coin package and shrinks and fades it according to how far it sits
 * from the pager's current scroll position.
 */
package org.elvefen.super_like.sheet.compose

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.util.lerp
import kotlin.math.absoluteValue
import org.elvefen.request.models.SuperLikePackages

private class CoinCarouselPage(
  private val pagerState: PagerState,
  private val packs: List<SuperLikePackages>,
) {
  @Composable
  operator fun invoke(scope: PagerScope, page: Int) {
    // This is the distance in pages from the scroll position, capped at 1. With current page 2 and
    // offset 0.25, page 2 gets 0.25 and page 3 gets 0.75.
    val distance = (((pagerState.currentPage - page) + pagerState.currentPageOffsetFraction).absoluteValue)
      .coerceIn(0f, 1f)
    // The page must be a valid index into packs.
    val pkg = packs[page]
    CoinPage(
      pkg,
      Modifier.graphicsLayer {
        // At distance 0.5, the scale is 0.84 and the alpha is 0.65.
        val s = lerp(1f, 0.68f, distance)
        scaleX = s
        scaleY = s
        alpha = lerp(1f, 0.3f, distance)
      },
    )
  }
}
