/*
 * Redraws the profile story ring on each emitted string, ignoring its content.
 */
package org.elvefen.profile.view.fragments

import kotlinx.coroutines.flow.FlowCollector

internal class RingRefreshCollector(
    private val fragment: ProfileFragment,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        fragment.renderProfileStoryRing()
    }
}
