/*
 * Opens the stories viewer once for each emitted launch source, using the fragment's context.
 */
package org.elvefen.posts_v2

import kotlinx.coroutines.flow.FlowCollector
import org.elvefen.openStoriesViewer
import org.elvefen.stories_v2.StoryLaunchSource

/**
 * Opens the stories viewer for each emitted [StoryLaunchSource].
 */
internal class StoryLaunchCollector(
    private val fragment: PostFragment,
) : FlowCollector<StoryLaunchSource> {
    override suspend fun emit(value: StoryLaunchSource) {
        // The fragment must be attached here, since requireContext throws otherwise.
        fragment.requireContext().openStoriesViewer(value)
    }
}
