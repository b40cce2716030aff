package org.elvefen.targeting.view.fragmentViewHolders

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.divider.MaterialDividerItemDecoration
import org.elvefen.request.models.Audience
import org.elvefen.targeting.adapter.SelectAudienceAdapter
import org.elvefen.targeting.view.holders.AudienceInterface
import org.thoughtcrime.securesms.databinding.FragmentSelectAudienceBinding

/**
 * ViewHolder for the SelectAudienceFragment.
 * Manages the UI components, data binding, and interactions for the audience selection list.
 *
 * @param listener A callback interface for handling user interactions.
 */
class SelectAudienceFragmentViewHolder(val listener: AudienceInterface) {

    private var list: RecyclerView? = null
    var adapter: SelectAudienceAdapter = SelectAudienceAdapter(this.listener)
    private var layoutManager: LinearLayoutManager? = null
    var itemSize: Int = 0
    private var isLoading = false
    private var lastPaginationId: String? = null

    /**
     * Sets the loading state to false. Called when data fetching is complete.
     */
    fun setLoadingFinished() {
        isLoading = false
    }

    /**
     * Sets up the view when it is created.
     *
     * @param binding The data binding object for the fragment's layout.
     */
    fun onViewCreated(binding: FragmentSelectAudienceBinding) {
        layoutManager = LinearLayoutManager(binding.root.context)
        list = binding.recycler
        setupRecyclerView(binding)
        // -1 means no item is selected, so each newly created view starts with nothing checked.
        adapter.selectedPosition = -1
    }

    /**
     * Cleans up references to the RecyclerView when the view is destroyed.
     */
    fun onDestroyView() {
        // The reference is dropped so this holder does not keep the destroyed view's RecyclerView
        // alive.
        list = null
    }

    /**
     * Configures the RecyclerView, adapter, and scroll listener.
     *
     * @param binding The data binding object containing the RecyclerView and layout elements.
     */
    private fun setupRecyclerView(binding: FragmentSelectAudienceBinding) {
        list!!.apply {
            layoutManager = this@SelectAudienceFragmentViewHolder.layoutManager
            adapter = this@SelectAudienceFragmentViewHolder.adapter
            itemAnimator = null

            binding.nestedScroll.setOnScrollChangeListener(onScrollChangeListener)

            addItemDecoration(
                MaterialDividerItemDecoration(
                    binding.root.context,
                    MaterialDividerItemDecoration.VERTICAL
                ).apply {
                    isLastItemDecorated = false
                })

            // The list sits inside the NestedScrollView, so scrolling and pagination are driven by
            // the outer view's listener, not by the RecyclerView.
            isNestedScrollingEnabled = false
        }
    }

    /**
     * A listener for scroll changes on the NestedScrollView.
     * It triggers pagination when the user scrolls to the bottom.
     */
    private val onScrollChangeListener = NestedScrollView.OnScrollChangeListener { v, _, _, _, _ ->
        val diff =
            v.getChildAt(v.childCount - 1).bottom - (v.height + v.scrollY)
        // diff is 0 only when the last child's bottom meets the visible bottom, that is, when
        // scrolled fully to the end. isLoading blocks further requests until setLoadingFinished is
        // called.
        if (diff == 0 && !isLoading && adapter.items.isNotEmpty()) {
            val lastItem = adapter.items.lastOrNull()?.id?.toString()
            // Comparing with lastPaginationId stops the same cursor being requested twice. This
            // holds even after loading finishes, for example when a page adds no new items.
            if (lastItem != null && lastItem != lastPaginationId) {
                isLoading = true
                lastPaginationId = lastItem
                listener.onPagination(lastItem)
            }
        }
    }

    /**
     * Updates the adapter with new data.
     *
     * @param data The new list of audiences to display.
     */
    fun onData(data: ArrayList<Audience>) {
        adapter.onData(data)
        // itemSize mirrors the adapter's count after each data change or removal.
        itemSize = adapter.items.size
    }

    /**
     * Handles the deletion of an item from the list.
     *
     * @param data The audience data to be deleted.
     * @param position The position of the item in the adapter.
     */
    fun onDelete(data: Audience, position: Int) {
        adapter.removeItem(data, position)
        itemSize = adapter.items.size
    }
}
