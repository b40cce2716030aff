/*
 * Gives the post at an index; negative or too-large indexes give null.
 */
package org.elvefen.content_base.view_model

import org.elvefen.domain.model.Post

class InitialVideoPostLookupAlt(
    private val receiver: List<Post>
) {
    operator fun invoke(index: Int): Post? {
        return receiver.getOrNull(index)
    }
}
