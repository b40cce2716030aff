/*
 * Holds one page of content items plus a paging cursor, and fromPosts wraps plain posts by tagging
 * each one with the same provenance source.
 */
package org.elvefen.domain.model

/**
 * hasMore defaults to nextCursor != null, so a null cursor means there is no next page unless the
 * caller overrides it.
 */
data class ContentPage(
    val items: List<ContentItem>,
    val nextCursor: String?,
    val allCaughtUp: Boolean = false,
    val hasMore: Boolean = nextCursor != null
) {
    val posts: List<Post>
        get() = items.map { it.post }

    companion object {
        val EMPTY = ContentPage(items = emptyList(), nextCursor = null)
        fun fromPosts(
            posts: List<Post>,
            nextCursor: String?,
            source: ContentProvenanceSource = ContentProvenanceSource.UNKNOWN,
            allCaughtUp: Boolean = false,
            hasMore: Boolean = nextCursor != null
        ) = ContentPage(
            items = posts.map { ContentItem(post = it, provenance = ContentProvenance(source)) },
            nextCursor = nextCursor,
            allCaughtUp = allCaughtUp,
            hasMore = hasMore
        )
    }
}
