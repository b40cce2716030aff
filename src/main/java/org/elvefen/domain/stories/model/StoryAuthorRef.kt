package org.elvefen.domain.stories.model

/** Reference to a story author. */
data class StoryAuthorRef(
    val id: String,
    val name: String,
    val username: String? = null,
    val avatarUrl: String? = null,
    val verified: Boolean = false,
    val premium: Boolean = false
)
