/*
 * Returns the post at an index, or null when the index is out of range.
 */
package org.elvefen.content_base.view_model

import org.elvefen.domain.model.Post

class InitialVideoPostLookup(
    private val receiver: List<Post>
) {
    operator fun invoke(index: Int): Post? {
        return receiver.getOrNull(index)
    }
}
