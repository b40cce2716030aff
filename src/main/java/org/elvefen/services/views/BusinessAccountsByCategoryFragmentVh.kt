/*
 * Shows a paged list of business accounts inside a fragment. onCreate binds the RecyclerView as a
 * two-column grid when route is true, and as a single-column list otherwise. New items go to the
 * adapter through onData. The next page is requested through callback.loadMore in two cases: when
 * a downward scroll fully reveals the last item, or, in list mode only, when the loaded items do
 * not yet fill the screen. onDestroy cancels the shimmer and drops the view references.
 */
package org.elvefen.services.views

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.elvefen.users.adapter.UserAdapter
import org.elvefen.users.callback.UserItemCallBack
import org.elvefen.users.model.UserViewItem
import org.thoughtcrime.securesms.databinding.FragmentBusinessAccountsByCategoryBinding

class BusinessAccountsByCategoryFragmentVh(itemCallback: UserItemCallBack, private var callback: BusinessAccountsListCallback) {

    private var progressIndicator: LinearProgressIndicator? = null
    private var list: RecyclerView? = null
    private var adapter = UserAdapter(itemCallback)
    private var layoutManager: LinearLayoutManager? = null
    private var shimmerAnimator: ValueAnimator? = null
    private var autoFillBusinessPage = false

    /**
     * Only downward scrolls count. With 20 items, loadMore fires once position 19 is completely
     * visible, and it can fire again on every later downward scroll event while that stays true.
     */
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (dy > 0) {
                layoutManager?.apply {
                    val totalItemCount = itemCount
                    val lastVisibleItem = findLastCompletelyVisibleItemPosition()
                    if (lastVisibleItem == totalItemCount - 1) {
                        callback.loadMore()
                    }
                }
            }
        }
    }

    fun onLoading(isLoading: Boolean) {
        progressIndicator?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    fun onCreate(binding: FragmentBusinessAccountsByCategoryBinding, route: Boolean?) {
        list = binding.items
        progressIndicator = binding.loading
        // GridLayoutManager extends LinearLayoutManager, so this one field serves both modes and
        // the scroll listener's position lookup works for either.
        layoutManager = if (route == true) {
            GridLayoutManager(binding.root.context, 2, GridLayoutManager.VERTICAL, false)
        } else {
            LinearLayoutManager(binding.root.context)
        }
        list?.layoutManager = layoutManager
        list?.adapter = adapter
        // Auto-fill is on when route is null or false, so the grid mode never requests pages just
        // to fill the screen.
        autoFillBusinessPage = route != true

        adapter.setGridRecommendation(route)

        list?.addOnScrollListener(onScrollListener)
    }

    fun onData(data: List<UserViewItem>) {
        adapter.setNewData(data)
        // The post defers the check until the new data has been laid out. A list that cannot
        // scroll down never produces the dy > 0 event the scroll listener needs, so without this
        // the next page would never load.
        list?.post {
            if (autoFillBusinessPage && list?.canScrollVertically(1) == false) {
                callback.loadMore()
            }
        }
    }

    fun removeUser(userId: Int) {
        adapter.removeUser(userId)
    }

    /**
     * Recursion returns only leaf views, so ViewGroups themselves are not faded, and an empty
     * ViewGroup adds nothing.
     */
    private fun findAllViews(view: View): List<View> {
        val allViews = mutableListOf<View>()

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                allViews.addAll(findAllViews(child))
            }
        } else {
            allViews.add(view)
        }

        return allViews
    }

    /**
     * The leaf views are gathered once, so children added after this call do not fade. Any running
     * animator is cancelled first, so only one drives the alphas.
     */
    fun startShimmerAnimation(view: View) {
        val allViews = findAllViews(view)
        // Alpha goes 1 → 0.3 → 1 over 2.5 s per cycle, until stopShimmerAnimation cancels it.
        shimmerAnimator?.cancel()
        val animator = ValueAnimator.ofFloat(1f, 0.3f, 1f)
        animator.duration = 2500L
        animator.repeatCount = ValueAnimator.INFINITE // repeat forever
        animator.addUpdateListener { animation ->
            val alpha = animation.animatedValue as Float
            allViews.forEach { it.alpha = alpha }
        }

        shimmerAnimator = animator
        animator.start()
    }

    fun stopShimmerAnimation() {
        shimmerAnimator?.cancel()
        shimmerAnimator = null
    }

    /**
     * The adapter and the callback are kept; only the references into the destroyed view hierarchy
     * are cleared.
     */
    fun onDestroy() {
        stopShimmerAnimation()
        list = null
        layoutManager = null
        progressIndicator = null
    }
}
