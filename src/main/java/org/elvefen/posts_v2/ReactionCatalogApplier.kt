package org.elvefen.posts_v2

import org.elvefen.content_base.state.ReactionCatalogState

/**
 * Pushes a freshly emitted [ReactionCatalogState] into the live
 * [PostFragment.reactionPicker]. A no-op while no picker is set.
 */
internal fun PostFragment.applyReactionCatalog(state: ReactionCatalogState) {
    // Emissions that arrive while no picker exists are dropped, not replayed later.
    reactionPicker?.updateCatalog(state)
}
