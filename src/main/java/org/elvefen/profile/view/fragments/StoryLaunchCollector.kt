/*
 * Opens the stories viewer with each emitted launch source. requireContext throws if the fragment
 * is not attached when a value arrives.
 */
package org.elvefen.profile.view.fragments

import kotlinx.coroutines.flow.FlowCollector

import org.elvefen.openStoriesViewer
import org.elvefen.stories_v2.StoryLaunchSource

internal class StoryLaunchCollector(
    private val fragment: ProfileFragment,
) : FlowCollector<StoryLaunchSource> {
    override suspend fun emit(value: StoryLaunchSource) {
        fragment.requireContext().openStoriesViewer(value)
    }
}
