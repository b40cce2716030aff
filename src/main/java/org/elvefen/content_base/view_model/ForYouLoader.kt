package org.elvefen.content_base.view_model

import org.elvefen.domain.model.ContentPage

class ForYouLoader(
    private val model: ContentFeedViewModel
) {
    suspend operator fun invoke(limit: Int, cursor: String?): ContentPage {
        // Same flow as HomeFeedLoader, except the page comes from getForYou.
        val page = model.deps.feedRepository.getForYou(limit = limit, batch = cursor)
        // A null cursor means the first page was requested
        model.prefetchFirstPage(page, cursor == null)
        return page
    }
}
