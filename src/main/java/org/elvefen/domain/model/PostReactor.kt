package org.elvefen.domain.model

/** A user who reacted to a post, and the key of the reaction chosen (empty for none). */
data class PostReactor(
    val user: ReactionUser,
    val reactionKey: String,
)
