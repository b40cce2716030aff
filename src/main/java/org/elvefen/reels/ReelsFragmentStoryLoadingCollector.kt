/*
 * Passes each emitted string to the view holder's applyStoryLoading, and drops it when viewHolder
 * is null.
 */
package org.elvefen.reels

import kotlinx.coroutines.flow.FlowCollector

@Suppress("FunctionNaming", "FunctionName")
class ReelsFragmentStoryLoadingCollector(
  private val fragment: ReelsFragment,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    fragment.viewHolder?.applyStoryLoading(value)
  }
}
