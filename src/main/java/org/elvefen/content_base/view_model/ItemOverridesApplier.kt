/*
 * Builds a copy of a feed item whose post is replaced by the state store's result of applying
 * overrides to it.
 */
package org.elvefen.content_base.view_model

import org.elvefen.domain.model.ContentItem

class ItemOverridesApplier(
    private val model: ContentFeedViewModel
) {
    suspend operator fun invoke(item: ContentItem): ContentItem {
        val post = item.post
        return item.copy(post = model.deps.stateStore.applyOverrides(post))
    }
}
