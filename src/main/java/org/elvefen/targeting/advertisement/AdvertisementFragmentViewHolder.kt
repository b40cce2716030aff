/*
 * Connects a campaign list screen's RecyclerView, adapter and swipe-to-refresh to an
 * AdvertisementInterface listener, and keeps the paging state between onViewCreated and onDestroy.
 * Scrolling down to the last row sends the last item's id through onPagination and sets isLoading.
 * The flag stays set until onData hands the adapter a new list. resetPagination clears the
 * remembered cursor so the same id can be requested again. onDestroy detaches both listeners and
 * drops every view reference.
 */
package org.elvefen.targeting.advertisement

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.elvefen.request.models.Campaigns
import org.elvefen.targeting.advertisement.adapter.AdvertisementAdapter
import org.thoughtcrime.securesms.databinding.FragmentAdvertisingBinding

class AdvertisementFragmentViewHolder constructor(
    val listener: AdvertisementInterface,
) {

    private val adapter = AdvertisementAdapter(listener)

    /**
     * Cursor last sent through onPagination; an equal cursor is not sent again, so repeated scroll
     * events at the bottom give one request per page.
     */
    private var lastPaginationId: String? = null
    private var isLoading = false

    private var layoutManager: LinearLayoutManager? = null
    private var list: RecyclerView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null

    // Requests the next page once the last item becomes visible while scrolling down
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            if (dy > 0) {
                val totalItemCount = layoutManager!!.itemCount
                val lastVisibleItem = layoutManager!!.findLastVisibleItemPosition()

                if (lastVisibleItem == totalItemCount - 1 && !isLoading && adapter.items.isNotEmpty()) {
                    // The cursor is the last row's id as text; a null id becomes the string
                    // "null".
                    val next = "${adapter.items.last().id}"
                    if (next != lastPaginationId) {
                        isLoading = true
                        lastPaginationId = next
                        listener.onPagination(next)
                    }
                }
            }
        }
    }

    private val refreshListener = SwipeRefreshLayout.OnRefreshListener { listener.onRefresh() }

    fun onViewCreated(
        binding: FragmentAdvertisingBinding,
    ) {
        layoutManager = LinearLayoutManager(binding.root.context)
        list = binding.items
        list!!.layoutManager = layoutManager
        list!!.adapter = adapter
        list!!.addOnScrollListener(onScrollListener)

        binding.swipeRefresh.setOnRefreshListener(refreshListener)
        swipeRefresh = binding.swipeRefresh
        binding.swipeRefresh.isRefreshing = false
    }

    fun onData(
        data: List<Campaigns>,
    ) {
        // Clearing the flag lets the next scroll to the end page again; setData replaces rather
        // than appends, so data must hold every row to show.
        isLoading = false
        adapter.setData(data)
    }

    fun resetPagination() {
        lastPaginationId = null
        isLoading = false
    }

    fun onDestroy() {
        list?.removeOnScrollListener(onScrollListener)
        list?.adapter = null
        swipeRefresh?.setOnRefreshListener(null)

        swipeRefresh = null
        layoutManager = null
        list = null

        resetPagination()
    }

}
