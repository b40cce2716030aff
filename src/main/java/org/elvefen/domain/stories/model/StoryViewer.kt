package org.elvefen.domain.stories.model

/**
 * One person who viewed a story.
 */
data class StoryViewer(
    val id: String,
    val name: String,
    val username: String? = null,
    val avatarUrl: String? = null,
    val viewedAtMs: Long,
    val viewCount: Long = 0,
    val liked: Boolean = false,
    val verified: Boolean = false,
    val premium: Boolean = false,
)
