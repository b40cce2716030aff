package org.elvefen.profile.view.fragments

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector
import org.elvefen.openStoriesViewer
import org.elvefen.stories_v2.StoryLaunchSource

// Story-launch collector. Opens the stories viewer for the emitted launch source.
private class StoryLaunchCollector(private val fragment: ProfileLandingFragment) :
    FlowCollector<StoryLaunchSource> {

    override suspend fun emit(launchSource: StoryLaunchSource) {
        // requireContext() throws if the fragment is detached when a launch source arrives, so
        // collect only while attached.
        val context: Context = fragment.requireContext()
        context.openStoriesViewer(launchSource)
    }
}
