package org.elvefen.content_base.view_model

import org.elvefen.domain.model.ContentPage

class FirstPageFetcher(
    private val model: ContentFeedViewModel
) {
    suspend operator fun invoke(limit: Int, cursor: String?): ContentPage {
        val page = model.fetchContent(limit = limit, cursor = cursor)
        // Recorded on every call, first page or not; a null nextCursor overwrites the previous
        // value.
        model.lastLoadedCursor = page.nextCursor
        // A null cursor means the first page was requested
        model.prefetchFirstPage(page, cursor == null)
        return page
    }
}
