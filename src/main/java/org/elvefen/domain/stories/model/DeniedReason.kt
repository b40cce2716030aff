package org.elvefen.domain.stories.model

/** Why a story can't be shown. */
enum class DeniedReason {
    EXPIRED,
    PRIVATE,
    BLOCKED,
    EMPTY,
}
