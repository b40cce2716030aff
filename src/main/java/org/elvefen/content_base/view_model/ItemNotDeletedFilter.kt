/*
 * Keeps a feed item unless the state store marks its post id as deleted, suspending for that
 * lookup.
 */
package org.elvefen.content_base.view_model

import org.elvefen.domain.model.ContentItem

class ItemNotDeletedFilter(
    private val model: ContentFeedViewModel
) {
    suspend operator fun invoke(item: ContentItem): Boolean {
        val postId = item.post.id
        return !model.deps.stateStore.isDeleted(postId)
    }
}
