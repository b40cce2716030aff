/*
 * Pushes each emitted refresh flag into the SwipeRefreshLayout so its spinner follows the flow.
 */
package org.elvefen.reels

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.flow.FlowCollector

class RefreshingCollector(
    private val swipeRefresh: SwipeRefreshLayout
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        swipeRefresh.isRefreshing = value
    }
}
