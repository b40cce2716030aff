/*
 * Runs the activities list screen once the fragment hands over its binding: a RecyclerView backed
 * by one long-lived GuestsAdapter, a loading indicator and an empty-state panel. onViewCreated
 * must run first, because it fills the lateinit binding, context and layout manager that every
 * other method reads. Data reaches the adapter through addData, addPaginationData, updateItem and
 * setItemLoading. A scroll listener calls GuestsCallback.onPagination when the user scrolls down
 * to the last row. showShimmer swaps in a placeholder adapter and manager for a while, then
 * restores the saved ones.
 */
package org.elvefen.guests.views

import android.content.Context
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.components.ui.NonScrollableLinearLayoutManager
import org.elvefen.components.ui.ShimmerAdapter
import org.elvefen.guests.GuestsCallback
import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.guests.adapters.GuestsAdapter
import org.elvefen.request.models.ActivitiesModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentActivitiesBinding
import org.thoughtcrime.securesms.util.setVisible

class FragmentActivitiesVh(var callback: GuestsCallback) {
    private lateinit var binding: FragmentActivitiesBinding
    private lateinit var context: Context
    /**
     * Created once at construction, so showShimmer(false) brings back this same instance along
     * with whatever data it holds.
     */
    private val adapter = GuestsAdapter(callback)
    /**
     * Kept in a field so that showShimmer(false) can reattach this exact manager, and so the
     * scroll listener reads positions from it.
     */
    private lateinit var layoutManager: LinearLayoutManager
    fun onViewCreated(binding: FragmentActivitiesBinding){
        this.binding = binding
        this.context = binding.root.context
        this.binding.rv.adapter = adapter
        this.layoutManager = LinearLayoutManager(context)
        this.binding.rv.layoutManager = this.layoutManager
        this.binding.rv.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls (positive dy) can trigger paging; upward movement and
                // events with no vertical movement are ignored.
                if (dy > 0) {
                    val totalItems = layoutManager.itemCount
                    val lastVisible = layoutManager.findLastVisibleItemPosition()
                    // findLastVisibleItemPosition returns -1 when no row is laid out, and an empty
                    // list has nothing to page after, so both cases stop here.
                    if (totalItems > 0 && lastVisible >= 0 && lastVisible < totalItems) {
                        // Request the next page once the last item is visible
                        if (lastVisible >= totalItems - 1) {
                            // With 20 rows loaded, reaching index 19 calls onPagination(20, 19);
                            // the call repeats on each further downward scroll event while that
                            // row stays visible.
                            callback.onPagination(totalItems, lastVisible)
                        }
                    }
                }
            }
        })
    }

    /**
     * Passing true shows the panel with an icon and message chosen by viewType; passing false only
     * hides it and leaves the last icon and text in place.
     */
    fun emptyState(viewType: FragmentActivities.ActivitiesType, state: Boolean) {
        when(state){
            true->{
                binding.emptyState.visibility = View.VISIBLE
                when (viewType) {
                    FragmentActivities.ActivitiesType.All -> {
                        binding.ivEmpty.setImageDrawable(AppCompatResources.getDrawable(binding.root.context, R.drawable.empty_followers_28))
                        binding.txtEmpty.text = binding.root.context.getString(R.string.empty_activities)
                    }
                    FragmentActivities.ActivitiesType.Favorites -> {
                        binding.ivEmpty.setImageDrawable(AppCompatResources.getDrawable(binding.root.context, R.drawable.empty_favorite_28))
                        binding.txtEmpty.text = binding.root.context.getString(R.string.empty_favorites)
                    }
                    FragmentActivities.ActivitiesType.Shares -> {
                        binding.ivEmpty.setImageDrawable(AppCompatResources.getDrawable(binding.root.context, R.drawable.empty_share_28))
                        binding.txtEmpty.text = binding.root.context.getString(R.string.empty_shares)
                    }
                    FragmentActivities.ActivitiesType.Unfollows -> {
                        binding.ivEmpty.setImageDrawable(AppCompatResources.getDrawable(binding.root.context, R.drawable.empty_unfollowers_28))
                        binding.txtEmpty.text = binding.root.context.getString(R.string.empty_unfollowers)
                    }
                    FragmentActivities.ActivitiesType.Screenshots -> {
                        binding.ivEmpty.setImageDrawable(AppCompatResources.getDrawable(binding.root.context, R.drawable.empty_screenshot_28))
                        binding.txtEmpty.text = binding.root.context.getString(R.string.empty_screenshots)
                    }
                    FragmentActivities.ActivitiesType.Follows -> {
                        // Follows reuses the same icon and string as All.
                        binding.ivEmpty.setImageDrawable(AppCompatResources.getDrawable(binding.root.context, R.drawable.empty_followers_28))
                        binding.txtEmpty.text = binding.root.context.getString(R.string.empty_activities)
                    }
                    FragmentActivities.ActivitiesType.Guests->{
                        binding.ivEmpty.setImageDrawable(AppCompatResources.getDrawable(binding.root.context, R.drawable.ic_no_guests_27))
                        binding.txtEmpty.text = binding.root.context.getString(R.string.no_guests)
                    }
                    FragmentActivities.ActivitiesType.Downloads -> {
                        binding.ivEmpty.setImageDrawable(AppCompatResources.getDrawable(binding.root.context, R.drawable.empty_download_28))
                        binding.txtEmpty.text = binding.root.context.getString(R.string.empty_donwloads)
                    }
                }
            }
            else->binding.emptyState.visibility = View.GONE
        }
    }

    fun loadingState(isLoading: Boolean) {
        binding.loading.setVisible(isLoading)
    }

    fun recyclerViewCanScrollVertically(): Boolean {
        // canScrollVertically(-1) reports whether the list can still move up, so this returns true
        // when the list sits at its top, including when it is too short to scroll.
        return !binding.rv.canScrollVertically(-1)
    }

    fun addData(items:List<BaseGuestViewItem>) {
        adapter.setData(items)
    }
    fun addPaginationData(items:List<BaseGuestViewItem>) {
        adapter.addData(items)
    }


    fun showShimmer(show:Boolean) {
        when(show){
            true->{
                // This local variable shadows the adapter field only inside this branch and
                // supplies ten placeholder rows, paired with NonScrollableLinearLayoutManager.
                val adapter = ShimmerAdapter(10, R.layout.layout_guest_item_shimmer)
                binding.rv.layoutManager = NonScrollableLinearLayoutManager(context)
                binding.rv.adapter = adapter
            }
            else->{
                // Here adapter refers to the field again, so the saved manager and the
                // GuestsAdapter are restored together.
                binding.rv.layoutManager = layoutManager
                binding.rv.adapter = adapter
            }
        }
    }

    fun setItemLoading(userId: Int) {
        adapter.setItemLoading(userId)
    }

    fun updateItem(item: ActivitiesModel) {
        adapter.updateItem(item)
    }
}
