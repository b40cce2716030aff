package org.elvefen.stories_v2.state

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
