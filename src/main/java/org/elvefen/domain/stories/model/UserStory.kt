package org.elvefen.domain.stories.model

/** All stories of one author. [segments] may be empty until they are
 * loaded — see [segmentsLoaded]. */
data class UserStory(
    val author: StoryAuthor,
    val segments: List<StorySegment> = emptyList(),
    /** Index of the first unseen segment. */
    val firstUnseenIndex: Int = 0,
    val capabilities: StoryCapabilities = StoryCapabilities(),
    val settings: StorySettings = StorySettings(),
    /** Some segment is unseen. */
    val hasUnseen: Boolean = false,
    val ringType: StoryRingType = StoryRingType.REGULAR,
    val latestPublishedAtMs: Long = 0L,
    val expiresAtMs: Long = 0L,
    /** Why this author's stories are unavailable, if they are. */
    val unavailableReason: DeniedReason? = null,
    val pushNotify: PushNotifyState = PushNotifyState(),
) {
    /**
     * Loading is judged only by content, so a segment list that was loaded but came back empty
     * still reads as not loaded, as does the default.
     */
    val segmentsLoaded: Boolean get() = segments.isNotEmpty()
}
