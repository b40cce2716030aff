package org.elvefen.posts_v2.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter
import org.elvefen.posts_v2.view.holders.PostLoadStateViewHolder
import org.thoughtcrime.securesms.R

/**
 * Footer of the posts list: a spinner while the next page loads, a retry button when it failed.
 */
class PostLoadStateAdapter(
    private val onRetry: () -> Unit,
) : LoadStateAdapter<PostLoadStateViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState): PostLoadStateViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_post_load_state, parent, false)
        return PostLoadStateViewHolder(view, onRetry)
    }

    override fun onBindViewHolder(holder: PostLoadStateViewHolder, loadState: LoadState) {
        holder.bind(loadState)
    }
}
