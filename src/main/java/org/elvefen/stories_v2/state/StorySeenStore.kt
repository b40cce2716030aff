package org.elvefen.stories_v2.state

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.elvefen.domain.stories.model.UserStory

/**
 * Просмотры сторис: watermark по автору (latestPublishedAtMs) и набор
 * просмотренных сегментов. Кольцо смотрит только на watermark.
 */
class StorySeenStore {

    private val seenAuthorWatermark = ConcurrentHashMap<String, Long>()
    private val seenSegments: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    /** Любой сторис автора, опубликованный не позже watermark, считается просмотренным. */
    fun markUserSeen(authorId: String, latestPublishedAtMs: Long) {
        var changed = false
        // The watermark only moves forward. An equal or older timestamp changes nothing and does
        // not bump the version.
        seenAuthorWatermark.compute(authorId) { _, prev ->
            if (prev == null || latestPublishedAtMs > prev) {
                changed = true
                latestPublishedAtMs
            } else {
                prev
            }
        }
        if (changed) {
            _version.update { it + 1 }
        }
    }

    fun isUserSeen(authorId: String, latestPublishedAtMs: Long): Boolean =
        (seenAuthorWatermark[authorId] ?: Long.MIN_VALUE) >= latestPublishedAtMs

    /**
     * No version bump here, because rings read only watermarks.
     */
    fun markSegmentSeen(segmentId: String) { seenSegments.add(segmentId) }
    fun isSegmentSeen(segmentId: String): Boolean = segmentId in seenSegments

    fun clear() {
        seenSegments.clear()
        // The version moves only when watermarks were present, since clearing segments alone does
        // not change any ring.
        if (seenAuthorWatermark.isNotEmpty()) {
            seenAuthorWatermark.clear()
            _version.update { it + 1 }
        }
    }
}

/**
 * Index of the first segment that is neither flagged seen nor marked seen in
 * [seenStore]; 0 when every segment has been seen.
 */
fun UserStory.firstUnseenSegment(seenStore: StorySeenStore? = null): Int {
    // A segment counts as seen if its own flag or the store says so; a null store checks only the
    // flag.
    val idx = segments.indexOfFirst { seg -> !seg.seen && (seenStore == null || !seenStore.isSegmentSeen(seg.id)) }
    // A fully seen story restarts at segment 0 instead of -1.
    return if (idx < 0) 0 else idx
}

/**
 * Order a list so already-seen users go to the end, stable otherwise.
 */
fun List<UserStory>.sortedBySeen(seenStore: StorySeenStore): List<UserStory> =
    sortedWith(
        compareBy(
            { story ->
                // false (unseen) sorts before true (seen).
                !story.hasUnseen || seenStore.isUserSeen(story.author.id, story.latestPublishedAtMs)
            },
        ),
    )
