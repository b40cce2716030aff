package org.elvefen.posts_v2

import kotlinx.coroutines.flow.FlowCollector

/**
 * Funnels each refresh trigger into [PostFragmentVH.refresh], if the
 * view holder exists.
 */
internal class RefreshCollector(
    private val fragment: PostFragment,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Triggers that arrive before the view holder exists are dropped, not queued.
        fragment.vh?.refresh()
    }
}
