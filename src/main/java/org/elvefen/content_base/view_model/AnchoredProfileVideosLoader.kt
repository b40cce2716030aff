/*
 * Exposes the view model's anchored profile-video fetch as a suspend function object.
 */
package org.elvefen.content_base.view_model

import org.elvefen.domain.model.ContentPage
import org.elvefen.domain.model.ProfileVideoDirection

class AnchoredProfileVideosLoader(
    private val model: ContentFeedViewModel
) {
    suspend operator fun invoke(
        userId: Int,
        cursor: String?,
        direction: ProfileVideoDirection,
        anchorPostId: Long?
    ): ContentPage {
        // Forwards every argument unchanged, nulls included, and keeps no state of its own.
        return model.fetchAnchoredProfileVideos(userId, cursor, direction, anchorPostId)
    }
}
