package org.elvefen.domain.stories.model

/** The answer to "may I open this story?". */
sealed interface StoryAccess {
    /** The story can be played. */
    data class Granted(val story: UserStory) : StoryAccess

    /** The story is gone (deleted or expired); [story] carries its author and the reason. */
    data class Unavailable(val story: UserStory) : StoryAccess

    /** The viewer may not see the story. */
    data class Denied(val reason: DeniedReason) : StoryAccess

    /** No such story. */
    data object NotFound : StoryAccess
}
