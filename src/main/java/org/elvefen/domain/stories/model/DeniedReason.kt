package org.elvefen.domain.stories.model

/** Why a story can't be shown to the viewer. */
enum class DeniedReason { PRIVATE, BLOCKED, EXPIRED, EMPTY }
