package org.elvefen.domain.stories.repository

import org.elvefen.domain.stories.model.SegmentContent
import org.elvefen.domain.stories.model.StoryAccess
import org.elvefen.domain.stories.model.StoryAuthorPage
import org.elvefen.domain.stories.model.StoryView
import org.elvefen.domain.stories.model.StoryViewersPage
import org.elvefen.domain.stories.model.UserStory

/**
 * Story reading, viewing, likes and mute/push preferences. forceRefresh defaults to false; pass
 * true to ask for a fresh load.
 */
interface StoriesRepository {
    suspend fun loadTray(forceRefresh: Boolean = false): List<UserStory>
    suspend fun loadReel(authorId: String): UserStory
    /**
     * The return type is the Ready case only, so callers need not handle other SegmentContent
     * states.
     */
    suspend fun loadSegment(authorId: String, segmentId: String): SegmentContent.Ready
    /** Our own reel. */
    suspend fun myStories(forceRefresh: Boolean = false): UserStory?
    /**
     * Views go out as one batch, and a single Boolean covers the whole list.
     */
    suspend fun recordViews(views: List<StoryView>): Boolean
    /** Who has viewed one of our own segments, cursor-paged. */
    suspend fun loadViewers(segmentId: String, cursor: String?, limit: Int): StoryViewersPage
    suspend fun deleteSegment(segmentId: String): Boolean

    // Number of views of one of our own segments.
    suspend fun loadViewCount(segmentId: String): Long?
    /**
     * Like and unlike are separate calls, not a toggle.
     */
    suspend fun likeSegment(segmentId: String): Boolean
    suspend fun unlikeSegment(segmentId: String): Boolean

    // Access to a story for the current user.
    suspend fun resolveAccess(storyId: String): StoryAccess

    // ── Mute / favorite stories ──
    suspend fun muteAuthor(authorId: String): Boolean
    /**
     * Muting and push muting are distinct settings. Each has its own add/remove pair and its own
     * paged list below.
     */
    suspend fun unmuteAuthor(authorId: String): Boolean
    suspend fun pushFavoriteAuthor(authorId: String): Boolean
    suspend fun unpushFavoriteAuthor(authorId: String): Boolean
    suspend fun pushMuteAuthor(authorId: String): Boolean
    suspend fun unpushMuteAuthor(authorId: String): Boolean

    /** Stories push on/off. */
    suspend fun setStoriesPushEnabled(enabled: Boolean): Boolean

    // Cursor-paged author lists.
    suspend fun loadMutedAuthors(cursor: String?, limit: Int): StoryAuthorPage
    /**
     * A null cursor asks for the first page.
     */
    suspend fun loadPushFavoriteAuthors(cursor: String?, limit: Int): StoryAuthorPage
    suspend fun loadPushMutedAuthors(cursor: String?, limit: Int): StoryAuthorPage
}
