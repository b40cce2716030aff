package org.elvefen.data.stories.repository

import android.util.LruCache
import org.elvefen.domain.stories.model.SegmentContent
import org.elvefen.domain.stories.model.StoryAccess
import org.elvefen.domain.stories.model.StoryAuthorPage
import org.elvefen.domain.stories.model.StorySegment
import org.elvefen.domain.stories.model.StoryView
import org.elvefen.domain.stories.model.StoryViewersPage
import org.elvefen.domain.stories.model.UserStory
import org.elvefen.domain.stories.repository.StoriesRepository

/**
 * Caching decorator over a [StoriesRepository]. Keeps tray, reels and segments in memory so
 * repeated requests don't go back to the delegate.
 *
 * - Tray: [loadTray] memoises the last result; a `forceRefresh` bypasses it.
 * - Reels: [loadReel] caches per author in a bounded LRU.
 * - Segments: [loadSegment] caches the loaded content per segment in a bounded LRU.
 */
class CachingStoriesRepository(
    private val delegate: StoriesRepository,
) : StoriesRepository {

    @Volatile private var cachedTray: List<UserStory>? = null
    private val reels = LruCache<String, UserStory>(REEL_CACHE_SIZE)
    private val segments = LruCache<String, SegmentContent.Ready>(SEGMENT_CACHE_SIZE)

    // The viewer's own story is cached separately from the tray; a cached `null` must be
    // distinguishable from "never loaded".
    @Volatile private var cachedMyStory: UserStory? = null
    @Volatile private var myStoryCached: Boolean = false

    override suspend fun loadTray(forceRefresh: Boolean): List<UserStory> {
        val cached = cachedTray
        // A forced refresh still passes the flag on to the delegate.
        if (!forceRefresh && cached != null) return cached
        return delegate.loadTray(forceRefresh).also {
            cachedTray = it
            // A fresh tray can carry new stories for already-cached authors; drop those reels so
            // the next open refetches the up-to-date set.
            reels.evictAll()
        }
    }

    override suspend fun loadReel(authorId: String): UserStory {
        reels.get(authorId)?.let { return it }
        return delegate.loadReel(authorId).also { reels.put(authorId, it) }
    }

    override suspend fun myStories(forceRefresh: Boolean): UserStory? {
        if (!forceRefresh && myStoryCached) return cachedMyStory
        return delegate.myStories(forceRefresh).also {
            // The value is written before the flag. Both are volatile, so a reader that sees the
            // flag true also sees this value.
            cachedMyStory = it
            myStoryCached = true
        }
    }

    override suspend fun likeSegment(segmentId: String): Boolean {
        val ok = delegate.likeSegment(segmentId)
        // The cache changes only after the delegate reports success; on false it is left as it
        // was.
        if (ok) setCachedLiked(segmentId, true)
        return ok
    }

    override suspend fun unlikeSegment(segmentId: String): Boolean {
        val ok = delegate.unlikeSegment(segmentId)
        if (ok) setCachedLiked(segmentId, false)
        return ok
    }

    /** Flip [StorySegment.isLiked] on every cached reel that holds [segmentId] (no-op otherwise). */
    private fun setCachedLiked(segmentId: String, liked: Boolean) {
        // snapshot() returns a copy, so the put below never alters the map this loop walks; each
        // put also moves that reel to most recently used.
        for ((authorId, reel) in reels.snapshot()) {
            val idx = reel.segments.indexOfFirst { it.id == segmentId }
            // Reels already in the requested state are left alone, which avoids a needless copy
            // and an LRU touch.
            if (idx >= 0 && reel.segments[idx].isLiked != liked) {
                val updated = reel.segments.toMutableList().also { it[idx] = it[idx].copy(isLiked = liked) }
                reels.put(authorId, reel.copy(segments = updated))
            }
        }
    }

    override suspend fun resolveAccess(storyId: String): StoryAccess =
        delegate.resolveAccess(storyId)

    override suspend fun loadSegment(authorId: String, segmentId: String): SegmentContent.Ready {
        // The author is part of the key, e.g. "a1/s9", so the same segment id under two authors is
        // cached separately.
        val key = "$authorId/$segmentId"
        segments.get(key)?.let { return it }
        return delegate.loadSegment(authorId, segmentId).also { segments.put(key, it) }
    }

    // Views are writes — pass straight through, no caching.
    override suspend fun recordViews(views: List<StoryView>): Boolean =
        delegate.recordViews(views)

    // Viewer reads pass straight through, uncached.
    override suspend fun loadViewers(segmentId: String, cursor: String?, limit: Int): StoryViewersPage =
        delegate.loadViewers(segmentId, cursor, limit)

    override suspend fun loadViewCount(segmentId: String): Long? = delegate.loadViewCount(segmentId)

    override suspend fun deleteSegment(segmentId: String): Boolean =
        delegate.deleteSegment(segmentId).also { ok ->
            // Drop the deleted segment from the cached own story; if nothing remains, the
            // cached own story becomes null.
            if (ok) {
                // If the own story was never loaded or is cached as null, it stays null.
                cachedMyStory = cachedMyStory?.let { mine ->
                    val remaining = mine.segments.filterNot { it.id == segmentId }
                    // When the last segment is removed, the flag stays true, so myStories returns
                    // the cached null without calling the delegate until a forced refresh.
                    if (remaining.isEmpty()) null else mine.copy(segments = remaining)
                }
            }
        }

    override suspend fun muteAuthor(authorId: String): Boolean =
        delegate.muteAuthor(authorId).also { ok ->
            // The muted author's cached tray entry and reel are stale once the mute commits.
            if (ok) {
                // A tray that was never loaded stays null and is not fetched here.
                cachedTray = cachedTray?.filterNot { it.author.id == authorId }
                reels.remove(authorId)
            }
        }

    override suspend fun unmuteAuthor(authorId: String): Boolean =
        delegate.unmuteAuthor(authorId).also { ok ->
            // Drop the tray so the unmuted author shows up on the next load.
            if (ok) cachedTray = null
        }

    // Push ops pass straight through — not part of the tray/reel cache.
    override suspend fun loadMutedAuthors(cursor: String?, limit: Int): StoryAuthorPage =
        delegate.loadMutedAuthors(cursor, limit)

    override suspend fun pushMuteAuthor(authorId: String): Boolean =
        delegate.pushMuteAuthor(authorId)

    override suspend fun unpushMuteAuthor(authorId: String): Boolean =
        delegate.unpushMuteAuthor(authorId)

    override suspend fun loadPushMutedAuthors(cursor: String?, limit: Int): StoryAuthorPage =
        delegate.loadPushMutedAuthors(cursor, limit)

    override suspend fun pushFavoriteAuthor(authorId: String): Boolean =
        delegate.pushFavoriteAuthor(authorId)

    override suspend fun unpushFavoriteAuthor(authorId: String): Boolean =
        delegate.unpushFavoriteAuthor(authorId)

    override suspend fun loadPushFavoriteAuthors(cursor: String?, limit: Int): StoryAuthorPage =
        delegate.loadPushFavoriteAuthors(cursor, limit)

    override suspend fun setStoriesPushEnabled(enabled: Boolean): Boolean =
        delegate.setStoriesPushEnabled(enabled)

    private companion object {
        // These limits count entries, since the default LruCache size of each entry is 1.
        const val REEL_CACHE_SIZE = 32
        const val SEGMENT_CACHE_SIZE = 64
    }
}
