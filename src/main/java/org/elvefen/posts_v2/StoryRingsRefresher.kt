package org.elvefen.posts_v2

import kotlinx.coroutines.flow.FlowCollector

/**
 * Calls [PostFragmentVH.refreshStoryRings] for every emission of the
 * story-rings refresh flow.
 */
internal class StoryRingsRefresher(
    private val vh: PostFragmentVH,
) : FlowCollector<Unit> {
    /**
     * The Unit payload carries nothing, so each emission means one refresh.
     */
    override suspend fun emit(value: Unit): Unit = vh.refreshStoryRings()
}
