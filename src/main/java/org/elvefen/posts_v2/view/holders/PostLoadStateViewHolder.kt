package org.elvefen.posts_v2.view.holders

import android.view.View
import androidx.core.view.isVisible
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView
import org.thoughtcrime.securesms.R

/**
 * Load-state row: shows a progress indicator while loading and a retry
 * button on error. The retry callback is supplied at construction.
 */
class PostLoadStateViewHolder(
    itemView: View,
    onRetry: () -> Unit,
) : RecyclerView.ViewHolder(itemView) {
    private val progress: View = itemView.findViewById(R.id.progress)
    private val btnRetry: View = itemView.findViewById(R.id.btn_retry)

    init {
        // Attached once here, so bind never re-registers the click listener.
        btnRetry.setOnClickListener { onRetry() }
    }

    /**
     * NotLoading hides both views. Loading and Error are exclusive, so the two are never shown
     * together.
     */
    fun bind(loadState: LoadState) {
        progress.isVisible = loadState is LoadState.Loading
        btnRetry.isVisible = loadState is LoadState.Error
    }
}
