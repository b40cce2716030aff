package org.elvefen.posts_v2

import androidx.paging.PagingData
import org.elvefen.domain.model.ContentItem

/**
 * Pushes one [PagingData] emission into the bound [PostFragmentVH],
 * tied to the fragment's view lifecycle.
 */
internal fun PostFragment.submitPagedPosts(
    vh: PostFragmentVH,
    data: PagingData<ContentItem>,
) {
    // viewLifecycleOwner throws if called while the fragment has no view.
    vh.submitList(viewLifecycleOwner.lifecycle, data)
}
