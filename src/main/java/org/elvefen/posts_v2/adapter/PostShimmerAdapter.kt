/*
 * Shows a single shimmer placeholder row until hide is called, after which the adapter reports no
 * rows and nothing here makes it visible again. The animation runs while the row is bound or
 * attached and stops when the row leaves the window.
 */
package org.elvefen.posts_v2.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.posts_v2.view.holders.PostShimmerViewHolder

class PostShimmerAdapter : RecyclerView.Adapter<PostShimmerViewHolder>() {

    companion object {
        private const val SHIMMER_COUNT = 1
    }

    private var visible: Boolean = true

    override fun getItemCount(): Int = if (visible) SHIMMER_COUNT else 0


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostShimmerViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(
            org.thoughtcrime.securesms.R.layout.item_post_shimmer,
            parent,
            false
        )
        return PostShimmerViewHolder(v)
    }

    override fun onBindViewHolder(holder: PostShimmerViewHolder, position: Int) {
        holder.startAnimation()
    }


    /**
     * A row can re-attach after scrolling without being bound again, so the animation restarts
     * here as well.
     */
    override fun onViewAttachedToWindow(holder: PostShimmerViewHolder) {
        holder.startAnimation()
    }

    /**
     * The animation starts on bind or attach and stops once the row leaves the window.
     */
    override fun onViewDetachedFromWindow(holder: PostShimmerViewHolder) {
        holder.stopAnimation()
    }

    fun hide() {
        // Returns early on repeat calls so the removal is announced only once.
        if (!visible) return
        // Cleared before notifying so getItemCount already returns 0 when the RecyclerView asks.
        visible = false
        notifyItemRangeRemoved(0, SHIMMER_COUNT)
    }
}
