/*
 * Redraws the landing fragment's story ring on each emitted string and ignores the value.
 */
package org.elvefen.profile.view.fragments

import kotlinx.coroutines.flow.FlowCollector

private class LandingStoryRingCollector(private val fragment: ProfileLandingFragment) :
    FlowCollector<String> {

    override suspend fun emit(value: String) {
        fragment.renderLandingStoryRing()
    }
}
