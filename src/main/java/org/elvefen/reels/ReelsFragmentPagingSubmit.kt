/*
 * Passes paging data to the view holder, bound to the view's lifecycle rather than the fragment's.
 */
package org.elvefen.reels

import androidx.paging.PagingData
import org.elvefen.domain.model.ContentItem

@Suppress("FunctionNaming", "FunctionName")
internal fun ReelsFragment.submitPaging(
  vh: ReelsFragmentVH,
  data: PagingData<ContentItem>,
) {
  vh.submitList(viewLifecycleOwner.lifecycle, data)
}
