package org.elvefen.posts_v2

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each story-loading emission to the view holder. Tolerates
 * the case where the view holder has not been created yet.
 */
internal class StoryLoadingCollector(
    private val fragment: PostFragment,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Emissions that arrive before the view holder exists are dropped; nothing is buffered
        // here.
        fragment.vh?.applyStoryLoading(value)
    }
}
