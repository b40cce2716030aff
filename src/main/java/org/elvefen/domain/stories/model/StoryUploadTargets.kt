package org.elvefen.domain.stories.model

/** Upload target the server hands back for a story media upload. */
data class StoryUploadTargets(
    val mediaId: String,
    val uploadUrl: String,
    val expiresAtUnixMs: Long,
)
