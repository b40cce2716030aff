package org.elvefen.domain.stories.model

/** Why the viewer may not reply to a story. */
enum class ReplyRestriction { BLOCKED, NO_MUTUAL, RESTRICTED }
