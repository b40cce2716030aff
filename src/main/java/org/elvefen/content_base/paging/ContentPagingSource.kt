/*
 * The first (null) key returns the seed's items, if any, with the next key set by handoff mode;
 * cursor and restart keys call loader and may interleave ads. Pages only move forward, and any
 * exception becomes LoadResult.Error.
 */
package org.elvefen.content_base.paging

import androidx.paging.PagingSource
import androidx.paging.PagingState
import org.elvefen.content_base.ads.AdInterleaver
import org.elvefen.content_base.state.ContentHandoffMode
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.ContentPage

/**
 * Paging source that first emits an already-materialized seed, then either
 * continues from that seed's server cursor or restarts the source.
 */
class ContentPagingSource(
  private val seed: ContentSeed? = null,
  private val ads: AdInterleaver? = null,
  private val adWarmUpMs: Long = 0L,
  private val loader: suspend (Int, String?) -> ContentPage,
) : PagingSource<ContentPagingKey, ContentItem>() {
  /**
   * Lets Paging accept the same key on repeated loads, as RestartAfterSeed is one shared object.
   */
  override val keyReuseSupported: Boolean = true

  override suspend fun load(
    params: LoadParams<ContentPagingKey>,
  ): LoadResult<ContentPagingKey, ContentItem> {
    return try {
      when (val key = params.key) {
        null -> {
          val currentSeed = seed
          // An empty or missing seed falls through to a plain first load.
          if (currentSeed != null && currentSeed.items.isNotEmpty()) {
            return page(
              currentSeed.items,
              when (currentSeed.handoffMode) {
                ContentHandoffMode.CONTINUE_SOURCE -> {
                  // A null seed cursor ends paging after the seed.
                  currentSeed.nextCursor?.let { ContentPagingKey.Cursor(it) }
                }

                // The next load calls loader with no cursor, so the server's first page follows
                // the seed.
                ContentHandoffMode.RESTART_SOURCE -> ContentPagingKey.RestartAfterSeed

                ContentHandoffMode.PROFILE_VIDEOS_AROUND_ANCHOR -> {
                  error("Anchored profile videos require ProfileVideoPagingSource")
                }
              },
            )
          }
        }

        ContentPagingKey.RestartAfterSeed -> Unit

        is ContentPagingKey.Cursor -> Unit

        is ContentPagingKey.ProfileVideos -> {
          error("Profile-video key reached the regular paging source")
        }

        is HomeFeedContinuation -> {
          error("Home continuation reached the regular paging source")
        }
      }

      // Only Cursor keys carry a cursor, so null and RestartAfterSeed keys load from the start
      // after an ad warm-up.
      val cursor = (params.key as? ContentPagingKey.Cursor)?.value
      if (cursor == null) ads?.warmUp(adWarmUpMs)

      val serverPage = loader(params.loadSize, cursor)
      // a server cursor equal to the requested one would loop forever
      val next = serverPage.nextCursor?.takeIf { it != cursor }
        ?.let(ContentPagingKey::Cursor)
      // Ads go into server pages only, never the seed.
      page(
        data = ads?.interleave(serverPage.items) ?: serverPage.items,
        nextKey = next,
      )
    } catch (error: Exception) {
      LoadResult.Error(error)
    }
  }

  private fun page(
    data: List<ContentItem>,
    nextKey: ContentPagingKey?,
  ) = LoadResult.Page<ContentPagingKey, ContentItem>(
    data = data,
    prevKey = null,
    nextKey = nextKey,
  )

  /**
   * Refresh restarts from a null key, so a seeded source shows its seed again.
   */
  override fun getRefreshKey(state: PagingState<ContentPagingKey, ContentItem>): ContentPagingKey? =
    null
}
