package org.elvefen.components.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.posts_v2.view.holders.PostShimmerViewHolder

/**
 * Placeholder list of [count] rows of [layoutRes], each pulsing while it is on screen. Screens
 * swap it for their real adapter once data arrives.
 */
class ShimmerAdapter(
    private val count: Int,
    @LayoutRes private val layoutRes: Int
) : RecyclerView.Adapter<PostShimmerViewHolder>() {

    override fun getItemCount(): Int = count

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostShimmerViewHolder =
        PostShimmerViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))

    override fun onBindViewHolder(holder: PostShimmerViewHolder, position: Int) {
        holder.startAnimation()
    }

    override fun onViewAttachedToWindow(holder: PostShimmerViewHolder) {
        holder.startAnimation()
    }

    override fun onViewDetachedFromWindow(holder: PostShimmerViewHolder) {
        holder.stopAnimation()
    }
}
