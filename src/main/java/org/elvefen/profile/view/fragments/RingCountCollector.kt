/*
 * Redraws the profile story ring on every emitted count and ignores the count itself.
 */
package org.elvefen.profile.view.fragments

import kotlinx.coroutines.flow.FlowCollector

internal class RingCountCollector(
    private val fragment: ProfileFragment,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        fragment.renderProfileStoryRing()
    }
}
