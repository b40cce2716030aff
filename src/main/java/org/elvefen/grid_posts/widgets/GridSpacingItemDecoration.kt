package org.elvefen.grid_posts.widgets

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves [spacing] pixels between neighbouring tiles: each tile gives up half of it on every side,
 * so two tiles together make one full gap.
 */
class GridSpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val half = spacing / 2
        outRect.set(half, half, spacing - half, spacing - half)
    }
}
