/*
 * Wires a fragment's post grid view: onViewCreated looks up the recycler, refresh layout, progress
 * bar and app bar, then attaches one long-lived GridPostAdapter through GridPostLayoutManager.
 * onDestroyView detaches everything and nulls each view reference but keeps the adapter for the
 * next onViewCreated. Data arrives through onData, replaceData, clearData and removeDeletedPosts,
 * each of which goes to the adapter, while scrolling, refresh and button taps go back out through
 * GridPostsCallback. View fields are nullable, so calls made between onDestroyView and the next
 * onViewCreated still reach the adapter but change no views.
 */
package org.elvefen.grid_posts.vh

import android.os.Parcelable
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.progressindicator.LinearProgressIndicator

import org.elvefen.base.ui.components.RecyclerListView
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.domain.model.Post
import org.elvefen.grid_posts.GridPostsCallback
import org.elvefen.grid_posts.adapter.GridPostAdapter
import org.elvefen.grid_posts.widgets.GridPostLayoutManager
import org.elvefen.grid_posts.widgets.GridPostSpanLookup
import org.elvefen.grid_posts.widgets.GridSpacingItemDecoration
import org.elvefen.users.callback.UserItemCallBack
import org.elvefen.users.model.UserViewItem
import org.thoughtcrime.securesms.R

class GridPostsFragmentVH(
        private val callback: GridPostsCallback,
        itemCallback: UserItemCallBack
) : SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Created once with the holder and never reassigned, so loaded posts and recommended users
     * survive view recreation; spanLookup reads from this same instance.
     */
    private var postsAdapter = GridPostAdapter(callback, itemCallback)
    private val spanLookup = GridPostSpanLookup(postsAdapter)

    private var recyclerView: RecyclerListView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var layoutManager: GridPostLayoutManager? = null
    private var progressIndicator: LinearProgressIndicator? = null
    private var itemDecoration: GridSpacingItemDecoration? = null
    private var appBarLayout: AppBarLayout? = null
    /**
     * Set when replaceData runs while the recycler is detached from the window; cleared by the
     * posted block in onViewCreated and by scrollToFirstPosition.
     */
    private var pendingScrollToTop: Boolean = false

    fun onViewCreated(view: View) {
        this.recyclerView = view.findViewById(R.id.posts_rv)
        swipeRefresh = view.findViewById(R.id.refresh)
        progressIndicator = view.findViewById(R.id.loading)
        appBarLayout = view.findViewById(R.id.app_bar_layout)

        // Starts with no refresh spinner; onRefresh also hides it at once, so loading is shown
        // only through onLoading.
        swipeRefresh?.isRefreshing = false

        // Create custom layout manager with span lookup
        layoutManager = GridPostLayoutManager(spanLookup, 3, 1f)
        recyclerView?.layoutManager = layoutManager

        // Setup recycled view pool with specific sizes
        val recycledViewPool = RecyclerView.RecycledViewPool()
        // Pool caps are keyed by view type id, so these ids must match the view types
        // GridPostAdapter returns; types not listed keep the RecyclerView default cap.
        recycledViewPool.setMaxRecycledViews(0, 15)
        recycledViewPool.setMaxRecycledViews(1, 6)
        recycledViewPool.setMaxRecycledViews(2, 1)
        recyclerView?.setRecycledViewPool(recycledViewPool)

        recyclerView?.setItemViewCacheSize(6)
        val size = view.context.resources.getDimensionPixelSize(R.dimen.item_grid_offset)
        recyclerView?.adapter = postsAdapter
        // Stays disabled until onData or replaceData delivers posts.
        recyclerView?.isEnabled = false
        itemDecoration = GridSpacingItemDecoration(size)
        // Kept in a field so onDestroyView can remove this exact instance.
        recyclerView?.addItemDecoration(itemDecoration!!)

        recyclerView?.addOnScrollListener(onScrollListener)
        swipeRefresh?.setOnRefreshListener(this)

        view.findViewById<TextView>(R.id.search_txt).setOnClickListener(this)
        view.findViewById<AppCompatImageView>(R.id.qr_code_btn).setOnClickListener(this)

        // Posted so it runs after the view is laid out; it always resets to the top, which already
        // covers a pending scroll, so the flag is only cleared.
        view.post {
            resetScrollPosition()
            if (pendingScrollToTop) {
                pendingScrollToTop = false
            }
        }
    }

    private fun resetScrollPosition() {
        appBarLayout?.setExpanded(true, false)
        layoutManager?.scrollToPosition(0)
        recyclerView?.scrollToPosition(0)
    }

    private val onScrollListener: RecyclerView.OnScrollListener =
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Returns early once onDestroyView has nulled the layout manager.
                    val manager: GridPostLayoutManager = this@GridPostsFragmentVH.layoutManager
                            ?: return
                    // Only downward scrolls count. Example: with 30 items the callback fires when
                    // position 29 is the last visible one, and again on each further downward
                    // scroll event while it stays visible.
                    if (dy > 0) {
                        val total: Int = manager.getItemCount()
                        if (manager.getLastVisibleItemPosition() == total - 1) {
                            callback.onPagination()
                        }
                    }
                }
            }

    fun onDestroyView() {
        recyclerView?.removeOnScrollListener(onScrollListener)
        swipeRefresh?.setOnRefreshListener(null)
        if (itemDecoration != null) {
            recyclerView?.removeItemDecoration(itemDecoration!!)
        }
        // The adapter's own resources are released before it is detached; the same adapter is
        // attached again by the next onViewCreated.
        postsAdapter.cleanup()
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        layoutManager = null
        recyclerView = null
        swipeRefresh = null
        progressIndicator = null
        itemDecoration = null
        appBarLayout = null
    }
    fun onLoading(isVisible: Boolean) {
        progressIndicator?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun onData(newData: ArrayList<Post>) {
        recyclerView?.isEnabled = true
        postsAdapter.setData(newData)
    }

    fun clearData() {
        postsAdapter.clearData()
        layoutManager?.clearOffset()
    }

    fun replaceData(newData: ArrayList<Post>) {
        recyclerView?.isEnabled = true
        // The offset is cleared before the new list goes in; a recycler not yet attached to the
        // window gets the pending flag instead of a scroll.
        layoutManager?.clearOffset()
        postsAdapter.replaceData(newData)
        if (recyclerView?.isAttachedToWindow == true) {
            scrollToTopImmediate()
        } else {
            pendingScrollToTop = true
        }
    }

    /**
     * Jumps without animating the app bar, unlike scrollToFirstPosition; unlike
     * resetScrollPosition it scrolls only through the layout manager and clears its offset
     * afterwards.
     */
    private fun scrollToTopImmediate() {
        appBarLayout?.setExpanded(true, false)
        layoutManager?.scrollToPosition(0)
        layoutManager?.clearOffset()
    }

    fun removeDeletedPosts(store: ContentStateStore) {
        postsAdapter.removeDeletedPosts(store)
    }

    fun getData(): ArrayList<Post> {
        return postsAdapter.getData()
    }

    /**
     * Null when no view exists; restoreRecyclerState is likewise ignored then, so restoring only
     * works after onViewCreated.
     */
    fun getRecyclerState(): Parcelable? {
        return layoutManager?.onSaveInstanceState()
    }

    fun restoreRecyclerState(state: Parcelable) {
        layoutManager?.onRestoreInstanceState(state)
    }

    override fun onRefresh() {
        // The spinner is dropped at once; progress for the reload is shown through onLoading.
        swipeRefresh?.isRefreshing = false
        callback.swipeRefresh()
    }

    fun scrollToFirstPosition() {
        appBarLayout?.setExpanded(true, true)
        layoutManager?.scrollToPosition(0)
        layoutManager?.clearOffset()
        pendingScrollToTop = false
    }

    override fun onClick(v: View?) {
        // Only the two ids registered in onViewCreated are handled; taps on any other view are
        // ignored.
        when (v?.id) {
            R.id.search_txt -> callback.onSearchBtnBtnPressed()
            R.id.qr_code_btn -> callback.onQrCodeBtnBtnPressed()
        }
    }

    fun setRecommendationUser(data: List<UserViewItem>) {
        postsAdapter.setUsers(data)
    }

    fun removeRecommendedUser(userId: Int) {
        postsAdapter.removeRecommendedUser(userId)
    }
}
