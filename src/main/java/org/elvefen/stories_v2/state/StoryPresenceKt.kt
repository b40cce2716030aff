@file:JvmName("StoryPresenceKt")

package org.elvefen.stories_v2.state

import org.elvefen.domain.stories.model.UserStory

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
