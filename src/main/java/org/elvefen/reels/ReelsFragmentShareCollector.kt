/*
 * Passes each share event to handleShareEvent with the fragment's context and child fragment
 * manager.
 */
package org.elvefen.reels

import kotlinx.coroutines.flow.FlowCollector
import org.elvefen.content_base.state.ShareEvent
import org.elvefen.handleShareEvent

@Suppress("FunctionNaming", "FunctionName")
class ReelsFragmentShareCollector(
  private val fragment: ReelsFragment,
) : FlowCollector<ShareEvent> {
  override suspend fun emit(value: ShareEvent) {
    // A Forward event's post is stored on the fragment first, so forwardedPost is already set when
    // handleShareEvent runs.
    if (value is ShareEvent.Forward) {
      fragment.forwardedPost = value.post
    }
    fragment.requireContext().handleShareEvent(
      value,
      fragment.childFragmentManager,
    )
  }
}
