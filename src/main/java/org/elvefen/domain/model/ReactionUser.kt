package org.elvefen.domain.model

/** The user behind a reaction, as listed on a post's reactors screen. */
data class ReactionUser(
    val id: String,
    val username: String,
    val name: String,
    val avatarSmall: String? = null,
    val avatarLarge: String? = null,
    val avatarBlur: String? = null,
    val verified: Boolean = false,
    val premium: Boolean = false,
    val business: Boolean = false,
)
