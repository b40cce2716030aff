package org.elvefen.stories_v2.state

/** Состояние кольца сторис: есть ли сторис и есть ли непросмотренные. */
data class StoryRingState(
    val hasStory: Boolean,
    val unseen: Boolean,
    val authorId: String?,
) {
    companion object {
        /**
         * No story and no author. forChatUuid returns an equal value when it cannot resolve.
         */
        val NONE = StoryRingState(hasStory = false, unseen = false, authorId = null)
    }
}
