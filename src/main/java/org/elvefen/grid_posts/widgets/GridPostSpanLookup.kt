package org.elvefen.grid_posts.widgets

import org.elvefen.grid_posts.adapter.GridPostAdapter

/**
 * Every position gets a span, since view types other than 1 and 2 fall back to a single cell.
 */
class GridPostSpanLookup(private val adapter: GridPostAdapter) : GridPostLayoutManager.GridSpanLookup {
    override fun getSpanInfo(position: Int): GridPostLayoutManager.SpanInfo {
        // View type 2 spans the full row, view type 1 is two rows tall, everything else is a single cell
        return when (adapter.getItemViewType(position)) {
            2 -> GridPostLayoutManager.SpanInfo(3, 1)
            1 -> GridPostLayoutManager.SpanInfo(1, 2)
            else -> GridPostLayoutManager.SpanInfo(1, 1)
        }
    }
}
