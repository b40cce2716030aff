/*
 * Refreshes the fragment's current view holder on each emission, and does nothing when viewHolder
 * is null.
 */
package org.elvefen.reels

import kotlinx.coroutines.flow.FlowCollector

@Suppress("FunctionNaming", "FunctionName")
class ReelsFragmentRefreshCollectorFlow(
  private val fragment: ReelsFragment,
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    fragment.viewHolder?.refresh()
  }
}
