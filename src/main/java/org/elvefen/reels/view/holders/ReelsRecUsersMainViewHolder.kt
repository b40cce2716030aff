/*
 * Shows recommended users as a horizontal pager whose side pages peek in, scaled down and faded.
 * `bind` with a list hands the data to the adapter, and the inherited `bind` does nothing.
 * `removeUser` first scrolls away from the current page and stores the removal as pending. The
 * page callback removes the user once scrolling goes idle, then fixes the current index so the
 * same page stays on screen.
 */
package org.elvefen.reels.view.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import org.elvefen.domain.model.ContentItem
import org.elvefen.reels.adapter.ReelsRecUsersAdapter
import org.elvefen.request.models.Recommendations
import org.elvefen.users.callback.UserItemCallBack
import org.thoughtcrime.securesms.R

class ReelsRecUsersMainViewHolder(
    itemView: View,
    callback: UserItemCallBack
) : ReelsViewHolder(itemView) {

    private var viewPager: ViewPager2 = itemView.findViewById(R.id.view_pager)
    private var adapter: ReelsRecUsersAdapter = ReelsRecUsersAdapter(callback)
    /**
     * Pending removal state, which `removeUser` sets and the idle callback reads and clears.
     */
    private var pendingRemoveUserId: Int? = null
    private var pendingRemoveIndex: Int = -1

    // Removes a deferred user once the page scroll has settled
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            if (state != ViewPager2.SCROLL_STATE_IDLE) return
            val pending = pendingRemoveUserId ?: return
            pendingRemoveUserId = null

            // Example: the pager was on page 2 and scrolled forward to 3. Removing page 2 shifts
            // page 3 to index 2, so the pager jumps to 2 without animation. A backward scroll away
            // from the last page needs no jump.
            val removedBefore = pendingRemoveIndex < viewPager.currentItem
            val left = viewPager.currentItem - 1
            adapter.removeUser(pending)
            if (removedBefore && left >= 0) viewPager.setCurrentItem(left, false)
        }
    }

    init {
        viewPager.adapter = adapter
        viewPager.offscreenPageLimit = 1
        viewPager.registerOnPageChangeCallback(pageChangeCallback)

        // The pager's first child is its internal RecyclerView. Turning off clipping lets
        // neighbouring pages draw in the padding.
        val rv = viewPager.getChildAt(0) as? RecyclerView
        if (rv != null) {
            rv.clipToPadding = false
            rv.clipChildren = false
            rv.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        }

        val peek = itemView.resources.getDimensionPixelOffset(R.dimen.reels_rec_page_margin).toFloat()
        // Position is clamped to [-1, 1]. Example: at p = 0.5 a page moves by -peek/2, its scale
        // is 0.925 and its alpha is 0.75.
        viewPager.setPageTransformer { page, position ->
            val p = position.coerceIn(-1f, 1f)
            page.translationX = -peek * p
            val s = 1f - 0.15f * abs(p)
            page.scaleX = s
            page.scaleY = s
            page.alpha = 0.5f + 0.5f * (1f - abs(p))
        }
    }

    override fun bind(item: ContentItem?, position: Int, selected: Boolean) = Unit

    fun bind(recommendations: List<Recommendations>) {
        adapter.setData(recommendations)
    }

    fun removeUser(userId: Int) {
        val current = viewPager.currentItem
        // The target is the next page, or the previous one when the current page is the last.
        val target = if (current < adapter.itemCount - 1) current + 1 else current - 1
        // A target of -1 means a single item or an empty adapter, so the user is removed at once
        // without scrolling.
        if (target < 0 || target == current) {
            adapter.removeUser(userId)
            return
        }
        pendingRemoveUserId = userId
        pendingRemoveIndex = current
        viewPager.setCurrentItem(target, true)
    }
}
