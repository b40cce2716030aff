/*
 * Opens the stories viewer with the fragment's context for each emitted launch source;
 * requireContext throws if the fragment is detached.
 */
package org.elvefen.reels

import kotlinx.coroutines.flow.FlowCollector
import org.elvefen.openStoriesViewer
import org.elvefen.stories_v2.StoryLaunchSource

@Suppress("FunctionNaming", "FunctionName")
class ReelsFragmentStoriesCollector(
  private val fragment: ReelsFragment,
) : FlowCollector<StoryLaunchSource> {
  override suspend fun emit(value: StoryLaunchSource) {
    fragment.requireContext().openStoriesViewer(value)
  }
}
