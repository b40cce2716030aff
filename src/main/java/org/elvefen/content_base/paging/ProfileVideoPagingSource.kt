/*
 * Builds a two-way paged list of profile videos around a single anchor item, giving it to the
 * Paging library as a `PagingSource`. Any refresh yields just the anchor, with keys pointing NEWER
 * for prepends and OLDER for appends. Each later load passes that key's cursor, direction and
 * anchor id to the injected `loader`. The returned page's cursor is placed on the prepend or
 * append side to match the key's direction. Every exception inside `load` is reported as
 * `LoadResult.Error` rather than thrown.
 */
package org.elvefen.content_base.paging

import androidx.paging.PagingSource
import androidx.paging.PagingState
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.ContentPage
import org.elvefen.domain.model.ProfileVideoDirection

internal class ProfileVideoPagingSource(
    private val anchor: ContentItem,
    private val loader: suspend (
        limit: Int,
        cursor: String?,
        direction: ProfileVideoDirection,
        anchorPostId: Long?,
    ) -> ContentPage,
) : PagingSource<ContentPagingKey, ContentItem>() {

    /**
     * Returning null makes every refresh arrive with a null key, which `load` always answers with
     * the anchor page.
     */
    override fun getRefreshKey(state: PagingState<ContentPagingKey, ContentItem>): ContentPagingKey? = null

    override suspend fun load(
        params: LoadParams<ContentPagingKey>,
    ): LoadResult<ContentPagingKey, ContentItem> {
        return try {
            val key = params.key
            when {
                // A refresh is rebuilt from the anchor whatever key it carries, so the list
                // re-centres on the anchor after invalidation.
                params is LoadParams.Refresh<*> || key == null -> anchorPage()
                key is ContentPagingKey.ProfileVideos -> {
                    // Throws if the key's direction does not match prepend/append; the catch below
                    // turns that into an error result.
                    validateDirection(params, key.direction)
                    val page = loader(
                        params.loadSize,
                        key.cursor,
                        key.direction,
                        key.anchorPostId,
                    )
                    // The chain ends when the page is empty or the server repeats the cursor it
                    // was given; for example cursor "x" returning nextCursor "x" yields null,
                    // stopping that direction instead of looping.
                    val nextCursor = page.nextCursor
                        ?.takeUnless { page.items.isEmpty() || it == key.cursor }
                        ?.let { ContentPagingKey.ProfileVideos(key.direction, it) }
                    // NEWER pages only extend upward through prevKey and OLDER pages only downward
                    // through nextKey, so each direction keeps its own cursor chain.
                    when (key.direction) {
                        ProfileVideoDirection.NEWER -> LoadResult.Page(
                            data = page.items,
                            prevKey = nextCursor,
                            nextKey = null,
                        )
                        ProfileVideoDirection.OLDER -> LoadResult.Page(
                            data = page.items,
                            prevKey = null,
                            nextKey = nextCursor,
                        )
                    }
                }
                else -> error("ProfileVideoPagingSource received an incompatible key: $key")
            }
        } catch (throwable: Exception) {
            LoadResult.Error(throwable)
        }
    }

    /**
     * The anchor is the sole item of the initial page; its post id is carried in both keys so the
     * first load in each direction is relative to it.
     */
    private fun anchorPage(): LoadResult.Page<ContentPagingKey, ContentItem> {
        return LoadResult.Page(
            data = listOf(anchor),
            prevKey = ContentPagingKey.ProfileVideos(
                direction = ProfileVideoDirection.NEWER,
                anchorPostId = anchor.post.id,
            ),
            nextKey = ContentPagingKey.ProfileVideos(
                direction = ProfileVideoDirection.OLDER,
                anchorPostId = anchor.post.id,
            ),
        )
    }

    private fun validateDirection(
        params: LoadParams<ContentPagingKey>,
        direction: ProfileVideoDirection,
    ) {
        // Append must go OLDER and Prepend NEWER. The Refresh branch keeps the `when` exhaustive,
        // though `load` sends refreshes to the anchor before this is reached.
        val valid = when (params) {
            is LoadParams.Refresh<*> -> true
            is LoadParams.Append<*> -> direction == ProfileVideoDirection.OLDER
            is LoadParams.Prepend<*> -> direction == ProfileVideoDirection.NEWER
        }
        check(valid) {
            "${params::class.java.simpleName} cannot load profile videos in direction $direction"
        }
    }
}
