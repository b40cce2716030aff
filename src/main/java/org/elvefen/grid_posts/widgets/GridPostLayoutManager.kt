package org.elvefen.grid_posts.widgets

import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical grid of [spanCount] columns whose items may cover several columns and rows, as the
 * [GridSpanLookup] tells. Items are packed in adapter order into the first free place, row by row,
 * so a two-row tile leaves room beside it for the next small ones. A cell is one column wide and
 * [cellAspectRatio] times that tall. An item spanning every column whose span is one row is
 * measured instead and takes its own height (a header, a carousel).
 *
 * The scroll position is a pixel offset from the top; [clearOffset] puts it back to the top.
 */
class GridPostLayoutManager(
    private val spanLookup: GridSpanLookup,
    private val spanCount: Int,
    private val cellAspectRatio: Float
) : RecyclerView.LayoutManager() {

    /** Size of one item in cells. */
    data class SpanInfo(val columnSpan: Int, val rowSpan: Int)

    interface GridSpanLookup {
        fun getSpanInfo(position: Int): SpanInfo
    }

    private var scrollOffset = 0
    private var pendingOffset: Int? = null
    private var contentHeight = 0
    private val itemRects = ArrayList<Rect>()

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun canScrollVertically(): Boolean = true

    override fun isAutoMeasureEnabled(): Boolean = false

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (state.itemCount == 0) {
            removeAndRecycleAllViews(recycler)
            itemRects.clear()
            contentHeight = 0
            scrollOffset = 0
            return
        }
        // Scrapped first, so measuring a full-width item reuses its attached view.
        detachAndScrapAttachedViews(recycler)
        computeRects(recycler, state.itemCount)
        pendingOffset?.let { scrollOffset = it }
        pendingOffset = null
        scrollOffset = scrollOffset.coerceIn(0, maxOffset())
        fill(recycler)
    }

    /**
     * Packs every item into the cell grid. Each row of the grid records which columns are taken;
     * an item goes at the first row and column where all the cells it needs are free.
     */
    private fun computeRects(recycler: RecyclerView.Recycler, itemCount: Int) {
        itemRects.clear()
        val usableWidth = width - paddingLeft - paddingRight
        val cellWidth = usableWidth / spanCount
        val cellHeight = (cellWidth * cellAspectRatio).toInt()

        // Rows of cells, each a set of taken columns, and the top of each row in pixels.
        val taken = ArrayList<BooleanArray>()
        val rowTops = ArrayList<Int>()
        val rowHeights = ArrayList<Int>()
        var firstOpenRow = 0

        fun ensureRow(row: Int) {
            while (taken.size <= row) {
                val top = if (rowTops.isEmpty()) 0 else rowTops.last() + rowHeights.last()
                taken.add(BooleanArray(spanCount))
                rowTops.add(top)
                rowHeights.add(cellHeight)
            }
        }

        for (position in 0 until itemCount) {
            val info = spanLookup.getSpanInfo(position)
            val columns = info.columnSpan.coerceIn(1, spanCount)
            val rows = info.rowSpan.coerceAtLeast(1)

            if (columns == spanCount && rows == 1) {
                // A full-width band starts below everything placed so far and sizes to its content.
                val row = taken.size
                ensureRow(row)
                taken[row].fill(true)
                rowHeights[row] = measureFullWidth(recycler, position, usableWidth)
                itemRects.add(Rect(0, rowTops[row], usableWidth, rowTops[row] + rowHeights[row]))
                firstOpenRow = row + 1
                continue
            }

            var row = firstOpenRow
            var column: Int
            while (true) {
                ensureRow(row + rows - 1)
                column = (0..spanCount - columns).firstOrNull { c ->
                    (row until row + rows).all { r -> (c until c + columns).none { taken[r][it] } }
                } ?: -1
                if (column >= 0) break
                row++
            }
            for (r in row until row + rows) for (c in column until column + columns) taken[r][c] = true
            while (firstOpenRow < taken.size && taken[firstOpenRow].all { it }) firstOpenRow++

            val top = rowTops[row]
            val bottom = rowTops[row + rows - 1] + rowHeights[row + rows - 1]
            itemRects.add(Rect(column * cellWidth, top, (column + columns) * cellWidth, bottom))
        }
        contentHeight = if (rowTops.isEmpty()) 0 else rowTops.last() + rowHeights.last()
    }

    private fun measureFullWidth(recycler: RecyclerView.Recycler, position: Int, usableWidth: Int): Int {
        val view = recycler.getViewForPosition(position)
        addView(view)
        val insets = Rect()
        calculateItemDecorationsForChild(view, insets)
        view.measure(
            View.MeasureSpec.makeMeasureSpec(usableWidth - insets.left - insets.right, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val height = view.measuredHeight + insets.top + insets.bottom
        detachAndScrapView(view, recycler)
        return height
    }

    private fun maxOffset(): Int = (contentHeight - (height - paddingTop - paddingBottom)).coerceAtLeast(0)

    /**
     * Lays out the items that intersect the visible window and recycles the rest.
     */
    private fun fill(recycler: RecyclerView.Recycler) {
        detachAndScrapAttachedViews(recycler)
        val visibleTop = scrollOffset
        val visibleBottom = scrollOffset + height - paddingTop - paddingBottom
        val insets = Rect()
        for (position in itemRects.indices) {
            val rect = itemRects[position]
            if (rect.bottom <= visibleTop || rect.top >= visibleBottom) continue
            val view = recycler.getViewForPosition(position)
            addView(view)
            calculateItemDecorationsForChild(view, insets)
            view.measure(
                View.MeasureSpec.makeMeasureSpec(rect.width() - insets.left - insets.right, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rect.height() - insets.top - insets.bottom, View.MeasureSpec.EXACTLY)
            )
            val left = paddingLeft + rect.left
            val top = paddingTop + rect.top - scrollOffset
            layoutDecorated(view, left, top, left + rect.width(), top + rect.height())
        }
        val scrap = recycler.scrapList.toList()
        scrap.forEach { recycler.recycleView(it.itemView) }
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        if (childCount == 0 || dy == 0) return 0
        val target = (scrollOffset + dy).coerceIn(0, maxOffset())
        val consumed = target - scrollOffset
        if (consumed == 0) return 0
        scrollOffset = target
        fill(recycler)
        return consumed
    }

    override fun scrollToPosition(position: Int) {
        val rect = itemRects.getOrNull(position)
        pendingOffset = rect?.top ?: if (position <= 0) 0 else return
        requestLayout()
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        val rect = itemRects.getOrNull(position) ?: return
        recyclerView.smoothScrollBy(0, rect.top.coerceAtMost(maxOffset()) - scrollOffset)
    }

    /** Back to the top, e.g. before the list is replaced. */
    fun clearOffset() {
        scrollOffset = 0
        pendingOffset = 0
        requestLayout()
    }

    fun getLastVisibleItemPosition(): Int {
        var last = RecyclerView.NO_POSITION
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            last = maxOf(last, getPosition(child))
        }
        return last
    }

    override fun computeVerticalScrollOffset(state: RecyclerView.State): Int = scrollOffset

    override fun computeVerticalScrollRange(state: RecyclerView.State): Int = contentHeight

    override fun computeVerticalScrollExtent(state: RecyclerView.State): Int = height - paddingTop - paddingBottom

    override fun onSaveInstanceState(): Parcelable = Bundle().apply { putInt(KEY_OFFSET, scrollOffset) }

    override fun onRestoreInstanceState(state: Parcelable?) {
        (state as? Bundle)?.let {
            pendingOffset = it.getInt(KEY_OFFSET, 0)
            requestLayout()
        }
    }

    private companion object {
        const val KEY_OFFSET = "grid_scroll_offset"
    }
}
