package org.elvefen.stories_v2.state

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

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
        val prev = seenAuthorWatermark[authorId]
        // The watermark only moves forward. An equal or older timestamp changes nothing and does
        // not bump the version.
        if (prev == null || latestPublishedAtMs > prev) {
            seenAuthorWatermark[authorId] = latestPublishedAtMs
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
