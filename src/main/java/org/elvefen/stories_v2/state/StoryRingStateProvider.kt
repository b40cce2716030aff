/*
 * Combines story presence with seen watermarks into ring states for one author, one chat uuid, or
 * every indexed uuid, all through resolve. changes emits whenever either store's version moves,
 * signalling that rings need recomputing.
 */
package org.elvefen.stories_v2.state

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Единственная точка свёртки presence × seen в кольцо.
 */
class StoryRingStateProvider(
    private val presenceStore: StoryPresenceStore,
    private val seenStore: StorySeenStore,
) {
    /** Сигнал каждой смены presence ИЛИ seen — подписка для пересчёта кольца. */
    val changes: Flow<Unit> = combine(
        presenceStore.version,
        seenStore.version,
    ) { _, _ -> }

    /**
     * Without a live presence, the queried authorId is still returned, with hasStory false.
     */
    fun forAuthor(authorId: String, nowMs: Long = System.currentTimeMillis()): StoryRingState =
        resolve(presenceStore.presence(authorId), nowMs)
            ?: StoryRingState(hasStory = false, unseen = false, authorId = authorId)

    /**
     * The fallback has a null authorId because the uuid may map to no author.
     */
    fun forChatUuid(chatUuid: String, nowMs: Long = System.currentTimeMillis()): StoryRingState =
        resolve(presenceStore.presenceByUuid(chatUuid), nowMs)
            ?: StoryRingState(hasStory = false, unseen = false, authorId = null)

    /** Кольца для всех presence с известным chatUuid за один проход. */
    fun ringSnapshotByUuid(nowMs: Long = System.currentTimeMillis()): Map<String, StoryRingState> {
        val indexed = presenceStore.presencesByUuid()
        if (indexed.isEmpty()) return emptyMap()
        val out = HashMap<String, StoryRingState>(indexed.size)
        for ((uuid, presence) in indexed) {
            // Expired presences are left out of the map instead of being stored as empty rings.
            resolve(presence, nowMs)?.let { out[uuid] = it }
        }
        return out
    }

    private fun resolve(presence: StoryPresence?, nowMs: Long): StoryRingState? {
        presence ?: return null
        // An expiresAtMs of 0 means no expiry; with expiresAtMs 1000 and nowMs 1000 the story
        // already counts as expired.
        if (presence.expiresAtMs != 0L && presence.expiresAtMs <= nowMs) return null
        // Unread needs the presence's hasUnseen flag and a watermark below latestPublishedAtMs: a
        // watermark of 500 against a story published at 600 gives true.
        val unread = presence.hasUnseen &&
            !seenStore.isUserSeen(presence.authorId, presence.latestPublishedAtMs)
        return StoryRingState(hasStory = true, unseen = unread, authorId = presence.authorId)
    }
}
