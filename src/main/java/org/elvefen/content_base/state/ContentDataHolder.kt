/*
 * Keeps content lists for handoff on the main thread in two stores: a single pending slot and a
 * string-keyed map. Every set call replaces the pending slot, and consume returns it once and then
 * clears it. cache fills the map, and consumeCached takes an entry out of it. Each entry records
 * the items, a start position, a paging cursor and a handoff mode.
 */
package org.elvefen.content_base.state

import androidx.annotation.MainThread
import org.elvefen.content_base.paging.HomeFeedContinuation
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.ContentProvenance
import org.elvefen.domain.model.ContentProvenanceSource
import org.elvefen.domain.model.Post

/**
 * Holds a pending content list and keyed cached lists for handoff.
 */
class ContentDataHolder {
    data class PendingData(
        val items: List<ContentItem>,
        val startPosition: Int,
        val nextCursor: String?,
        val homeContinuation: HomeFeedContinuation? = null,
        /** Continuation behavior; defaults to CONTINUE_SOURCE. */
        val handoffMode: ContentHandoffMode = ContentHandoffMode.CONTINUE_SOURCE,
        /** Post id of the seed item, set by [setSeed]. */
        val reelsAnchorPostId: Long? = null,
    ) {
        /**
         * Maps the items again on every read, so each access returns a new list.
         */
        val posts: List<Post> get() = items.map { it.post }
    }

    private var pending: PendingData? = null
    private val cached = mutableMapOf<String, PendingData>()

    @MainThread
    fun set(
        items: List<ContentItem>,
        startPosition: Int,
        nextCursor: String?,
        homeContinuation: HomeFeedContinuation? = null,
    ) {
        // Always resets the mode to CONTINUE_SOURCE and clears any anchor id, so it overwrites an
        // earlier seed.
        pending = PendingData(
            items = items,
            startPosition = startPosition,
            nextCursor = nextCursor,
            homeContinuation = homeContinuation,
            handoffMode = ContentHandoffMode.CONTINUE_SOURCE,
        )
    }

    /** Wraps posts into ContentItems with the given provenance source. */
    @MainThread
    fun setPosts(
        posts: List<Post>,
        startPosition: Int,
        nextCursor: String?,
        source: ContentProvenanceSource = ContentProvenanceSource.UNKNOWN,
    ) {
        // Passes through set, so the wrapped posts never carry a home continuation.
        val items = posts.map { ContentItem(it, ContentProvenance(source)) }
        set(items, startPosition, nextCursor)
    }

    @MainThread
    fun setSeed(item: ContentItem) {
        // A one-item list with start 0 and no cursor, so the seed item is both the start and the
        // anchor.
        pending = PendingData(
            items = listOf(item),
            startPosition = 0,
            nextCursor = null,
            handoffMode = ContentHandoffMode.RESTART_SOURCE,
            reelsAnchorPostId = item.post.id,
        )
    }

    @MainThread
    fun setProfileVideoAnchor(item: ContentItem) {
        // Same one-item shape as setSeed, but the anchor id stays null.
        pending = PendingData(
            items = listOf(item),
            startPosition = 0,
            nextCursor = null,
            handoffMode = ContentHandoffMode.PROFILE_VIDEOS_AROUND_ANCHOR,
            reelsAnchorPostId = null,
        )
    }

    @MainThread
    fun consume(): PendingData? {
        val value = pending
        // Clearing before returning makes this one-shot: a second call returns null.
        pending = null
        return value
    }

    // ── Cached Source APIs ────────────────────────────────────────────────────

    @MainThread
    fun cache(
        key: String,
        items: List<ContentItem>,
        position: Int,
        nextCursor: String?,
        homeContinuation: HomeFeedContinuation? = null,
    ) {
        // An empty list stores nothing, so an older entry under the same key stays in place.
        if (items.isNotEmpty()) {
            cached[key] = PendingData(
                items = items,
                startPosition = position,
                nextCursor = nextCursor,
                homeContinuation = homeContinuation,
            )
        }
    }

    @MainThread
    fun consumeCached(key: String): PendingData? {
        // Removing on read makes each cached entry one-shot. An unknown key returns null.
        return cached.remove(key)
    }
}
