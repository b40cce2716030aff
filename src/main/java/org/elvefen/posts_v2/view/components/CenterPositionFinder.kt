/*
 * Finds the row covering most of a container by clipping each attached row's view bounds to
 * 0..containerHeight. The item count is read through the lambda on each call, so it follows the
 * current data.
 */
package org.elvefen.posts_v2.view.components

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min

/**
 * Returns the position whose visible height is greatest within the
 * RecyclerView's content area; -1 if nothing is visible.
 */
class CenterPositionFinder(
    private val layoutManager: LinearLayoutManager,
    private val itemCount: () -> Int
) {

    fun find(containerHeight: Int): Int {
        val first = layoutManager.findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return RecyclerView.NO_POSITION
        // Clamps to the last valid index. With an item count of 0 this gives -1, which makes the
        // check below return NO_POSITION.
        val last = minOf(layoutManager.findLastVisibleItemPosition(), itemCount() - 1)
        if (last < first) return RecyclerView.NO_POSITION

        var bestPos = RecyclerView.NO_POSITION
        var bestVisible = 0
        for (pos in first..last) {
            val view = layoutManager.findViewByPosition(pos) ?: continue
            val visibleTop = max(view.top, 0)
            val visibleBottom = min(view.bottom, containerHeight)
            val visible = visibleBottom - visibleTop
            // Strict comparison keeps the earlier row on ties. A row with zero or negative visible
            // height never wins, e.g. top 1200 and bottom 1500 in a 1000-high container gives
            // -200.
            if (visible > bestVisible) {
                bestVisible = visible
                bestPos = pos
            }
        }
        return bestPos
    }
}
