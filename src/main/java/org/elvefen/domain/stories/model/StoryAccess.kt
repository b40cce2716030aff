package org.elvefen.domain.stories.model

/** Result of resolving a single story by id (deep link, push). */
sealed interface StoryAccess {
    data class Granted(val story: UserStory) : StoryAccess

    /** The story is gone; [story] still carries its author and the reason. */
    data class Unavailable(val story: UserStory) : StoryAccess

    data class Denied(val reason: DeniedReason) : StoryAccess

    data object NotFound : StoryAccess
}
