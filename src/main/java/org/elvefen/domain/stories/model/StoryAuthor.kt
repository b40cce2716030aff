package org.elvefen.domain.stories.model

/** Profile details of a story author, including verified / premium / business flags. */
data class StoryAuthor(
    val id: String,
    val name: String,
    val profileName: String? = null,
    val username: String? = null,
    val avatarUrl: String? = null,
    val verified: Boolean = false,
    val premium: Boolean = false,
    val business: Boolean = false,
    val chatUuid: String? = null,
    val isSelf: Boolean = false
)
