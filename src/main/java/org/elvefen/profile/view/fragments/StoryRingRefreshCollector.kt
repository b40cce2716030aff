/*
 * Redraws the landing story ring each time an Int is emitted. The value itself is unused.
 */
package org.elvefen.profile.view.fragments

import kotlinx.coroutines.flow.FlowCollector

private class StoryRingRefreshCollector(private val fragment: ProfileLandingFragment) :
    FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        fragment.renderLandingStoryRing()
    }
}
