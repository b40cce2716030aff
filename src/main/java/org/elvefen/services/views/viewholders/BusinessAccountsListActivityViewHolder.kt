/*
 * Sets up and drives a business-accounts list screen. onCreate takes the RecyclerView and progress
 * bar from the fragment binding, attaches a linear UserAdapter, and listens for scrolling on the
 * root NestedScrollView. Reaching the bottom calls listener.loadMore once; isLoading then blocks
 * further requests until setLoadingFalse is called. onData passes each result list to the adapter,
 * and onLoading shows or hides the progress bar. onDestroy stops the shimmer and drops the view
 * references, so onCreate must run again before the views are used.
 */
package org.elvefen.services.views.viewholders

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.elvefen.services.views.BusinessAccountsListCallback
import org.elvefen.users.adapter.UserAdapter
import org.elvefen.users.callback.MainUserItemCallBack
import org.elvefen.users.model.MainUserModel
import org.thoughtcrime.securesms.databinding.FragmentBusinessAccountsListBinding

class BusinessAccountsListActivityViewHolder(
    private val listener: BusinessAccountsListCallback,
    itemCallback: MainUserItemCallBack
) {
    private var list: RecyclerView? = null
    private var progressIndicator: LinearProgressIndicator? = null
    private val adapter = UserAdapter(itemCallback)
    private var layoutManager: LinearLayoutManager? = null
    private var shimmerAnimator: ValueAnimator? = null
    private var isLoading = false

    /**
     * Must be called after each requested page arrives or fails, otherwise isLoading stays true
     * and no further page is ever requested.
     */
    fun setLoadingFalse() {
        isLoading = false
    }

    // Requests the next page once the scroll view reaches the bottom of its last child.
    private val onScrollChangeListener =
        NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            val view = v.getChildAt(v.childCount - 1)
            // diff is the pixels of content left below the visible area: for example, a child
            // bottom of 2000, height 800 and scrollY 1200 gives 0, and only an exact 0 triggers.
            val diff = view.bottom - (v.height + v.scrollY)

            if (diff == 0) {
                if (!isLoading) {
                    isLoading = true
                    listener.loadMore()
                }

            }
        }

    fun onLoading(isVisible: Boolean) {
        progressIndicator?.isVisible = isVisible
    }

    fun onCreate(binding: FragmentBusinessAccountsListBinding) {
        list = binding.items
        progressIndicator = binding.loading
        layoutManager = LinearLayoutManager(binding.root.context)
        list?.layoutManager = layoutManager
        list?.adapter = adapter
        // Paging is driven by the root scroll view, not by the RecyclerView's own scrolling.
        binding.root.setOnScrollChangeListener(onScrollChangeListener)
    }

    fun onDestroy() {
        stopShimmerAnimation()
        list = null
        progressIndicator = null
        layoutManager = null
    }

    /**
     * Recursively collects only leaf views and never ViewGroups themselves, so a plain view passed
     * in yields a list holding just itself.
     */
    private fun findAllViews(view: View): List<View> {
        val viewsList = mutableListOf<View>()
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val childView = view.getChildAt(i)
                viewsList.addAll(findAllViews(childView))
            }
        } else {
            viewsList.add(view)
        }
        return viewsList
    }

    fun startShimmerAnimation(view: View) {
        val childViews = findAllViews(view)

        // Alpha goes 1 → 0.3 → 1 over 2.5 s and repeats until cancelled. The animator is kept, and
        // each call cancels the previous one before starting another.
        shimmerAnimator?.cancel()
        val animator = ValueAnimator.ofFloat(1f, 0.3f, 1f).apply {
            duration = 2500
            repeatCount = ValueAnimator.INFINITE

            addUpdateListener { animation ->
                val alpha = animation.animatedValue as Float
                childViews.forEach { it.alpha = alpha }
            }
        }

        shimmerAnimator = animator
        animator.start()
    }

    fun stopShimmerAnimation() {
        // Cancelling does not reset alpha, so each leaf view keeps whatever alpha it last
        // received.
        shimmerAnimator?.cancel()
        shimmerAnimator = null
    }


    fun onData(response: List<MainUserModel>) {
        adapter.setNewData(response)
    }


}
