/*
 * Holds per-story flags; by default only canReact is true and replyRestriction is null.
 */
package org.elvefen.domain.stories.model

data class StoryCapabilities(
    val isAuthor: Boolean = false,
    val replyRestriction: ReplyRestriction? = null,
    val canReact: Boolean = true,
    val anonymous: Boolean = false,
)
