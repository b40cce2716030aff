/*
 * Two push control choices; an exhaustive when must cover both.
 */
package org.elvefen.domain.stories.model

enum class StoryPushControl { MUTE, FAVORITE }
