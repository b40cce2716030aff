package org.elvefen.posts_v2

import org.elvefen.content_base.view_model.ContentRefreshViewModel

/**
 * Pushes the [PostFragmentVH] refreshing flag into the
 * [ContentRefreshViewModel].
 */
internal class RefreshingSetter(
    private val viewModel: ContentRefreshViewModel,
) : (Boolean) -> Unit {
    /**
     * Every call is passed on as is, including repeats of the same value.
     */
    override fun invoke(refreshing: Boolean) {
        viewModel.setRefreshing(refreshing)
    }
}
