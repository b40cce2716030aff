package org.elvefen.domain.stories.model

/** Why the viewer can't reply to a story. */
enum class ReplyRestriction {
    BLOCKED,
    NO_MUTUAL,
    RESTRICTED,
}
