/*
 * Shows one shimmer placeholder row next to the paged reels list while a page is loading or has
 * failed, and no row otherwise. The base LoadStateAdapter uses displayLoadStateAsItem to decide
 * whether that row exists. Creating and binding the holder, or attaching it to the window, starts
 * its animation, and detaching stops it.
 */
package org.elvefen.reels.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter
import org.elvefen.reels.view.holders.ReelsShimmerViewHolder
import org.thoughtcrime.securesms.R

class ReelsLoadStateAdapter(
    initialState: LoadState = LoadState.NotLoading(endOfPaginationReached = false),
) : LoadStateAdapter<ReelsShimmerViewHolder>() {

    init {
        // Assigning loadState here makes the row appear from the start when the initial state is
        // Loading; the default NotLoading shows nothing.
        loadState = initialState
    }

    /**
     * An Error state shows the same shimmer as Loading, so there is no separate error or retry
     * row.
     */
    override fun displayLoadStateAsItem(loadState: LoadState): Boolean =
        loadState is LoadState.Loading || loadState is LoadState.Error

    override fun onCreateViewHolder(
        parent: ViewGroup,
        loadState: LoadState,
    ): ReelsShimmerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reels_shimmer, parent, false)
        return ReelsShimmerViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ReelsShimmerViewHolder,
        loadState: LoadState,
    ) {
        holder.startAnimation()
    }

    override fun onViewAttachedToWindow(holder: ReelsShimmerViewHolder) {
        holder.startAnimation()
    }

    /**
     * Stops the shimmer once the row leaves the screen; attaching or binding starts it again.
     */
    override fun onViewDetachedFromWindow(holder: ReelsShimmerViewHolder) {
        holder.stopAnimation()
    }
}
