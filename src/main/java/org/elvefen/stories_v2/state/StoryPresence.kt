package org.elvefen.stories_v2.state

import org.elvefen.domain.stories.model.UserStory

/**
 * Единственный источник "есть ли у автора сторис".
 *
 * Ключ — [authorId] (= UserStory.author.id). [chatUuid] нужен, чтобы
 * резолвить presence по uuid чата.
 */
data class StoryPresence(
    val authorId: String,
    /** null, если uuid чата автора ещё неизвестен. */
    val chatUuid: String?,
    val hasUnseen: Boolean,
    val latestPublishedAtMs: Long,
    /** 0 — без срока истечения. */
    val expiresAtMs: Long,
    val source: PresenceSource,
)

fun UserStory.toPresence(): StoryPresence? {
    // A blank author id yields no presence, because the store keys every entry by authorId.
    val id = author.id.takeIf { it.isNotBlank() } ?: return null
    return StoryPresence(
        authorId = id,
        chatUuid = author.chatUuid,
        hasUnseen = hasUnseen,
        latestPublishedAtMs = latestPublishedAtMs,
        expiresAtMs = expiresAtMs,
        source = PresenceSource.TRAY,
    )
}
