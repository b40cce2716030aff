package org.elvefen.domain.model

/** One entry of the reaction catalog: its key, the emoji shown for it, and whether it is the default (a like). */
data class Reaction(
    val key: String,
    val emoji: String,
    val isDefault: Boolean = false,
)
