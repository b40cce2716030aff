/*
 * Refreshes the view holder's story rings on every Unit emission from the collected flow.
 */
package org.elvefen.reels

import kotlinx.coroutines.flow.FlowCollector

@Suppress("FunctionNaming", "FunctionName")
class ReelsFragmentRefreshCollector(
  private val vh: ReelsFragmentVH,
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    vh.refreshStoryRings()
  }
}
