/*
 * Sets the spacing around each cell of a sticker store grid: the outer columns get edgeSpacing at
 * the grid's outer sides, neighbouring columns are spacingBetweenItems apart, and every cell gets
 * half that gap above and below. The column is taken as position modulo spanCount, so every item
 * is treated as one span wide.
 */
package org.elvefen.sticker_store.adapter

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.thoughtcrime.securesms.R

class GridStickerStoreItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val spacingBetweenItems =
        context.resources.getDimension(R.dimen.item_gift_padding)
    private val edgeSpacing =
        context.resources.getDimension(R.dimen.item_first_gift_padding)

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {

        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return

        val layoutManager = parent.layoutManager as? GridLayoutManager ?: return
        val spanCount = layoutManager.spanCount

        val column = position % spanCount

        // Spreads the total horizontal spacing evenly so every column gets the same width
        val padding =
            (spanCount - 1) * spacingBetweenItems + 2 * edgeSpacing
        val itemWidth = padding / spanCount

        // The left and right offsets of a column always add up to itemWidth, so all cells shrink
        // by the same amount. For example, with 3 spans, spacing 8 and edge 16, itemWidth is 16
        // and columns 0, 1 and 2 get left/right offsets of 16/0, 8/8 and 0/16, which leaves 8
        // between each pair of neighbours.
        outRect.left = (edgeSpacing - column * (itemWidth - spacingBetweenItems)).toInt()
        outRect.right = (itemWidth - edgeSpacing + column * (itemWidth - spacingBetweenItems)).toInt()

        // Half the gap goes above and half below, so two stacked rows end up one full
        // spacingBetweenItems apart. The value is truncated to Int before halving, so 9.6 becomes
        // 9 and then 4.
        outRect.top = spacingBetweenItems.toInt() / 2
        outRect.bottom = spacingBetweenItems.toInt() / 2
    }
}
