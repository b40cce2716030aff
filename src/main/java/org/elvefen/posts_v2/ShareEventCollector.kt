package org.elvefen.posts_v2

import kotlinx.coroutines.flow.FlowCollector
import org.elvefen.content_base.state.ShareEvent
import org.elvefen.handleShareEvent

/**
 * Routes `PostFragment`'s share events into the [handleShareEvent]
 * helper, stashing the post payload from [ShareEvent.Forward] in
 * [PostFragment.forwardedPost].
 */
internal class ShareEventCollector(
    private val fragment: PostFragment,
) : FlowCollector<ShareEvent> {
    /**
     * requireContext throws if an event arrives after the fragment has detached.
     */
    override suspend fun emit(value: ShareEvent) {
        // The post is stored before the helper runs; other event kinds leave the earlier stored
        // post unchanged.
        if (value is ShareEvent.Forward) fragment.forwardedPost = value.post
        fragment.requireContext().handleShareEvent(
            value,
            fragment.childFragmentManager,
        )
    }
}
