package org.elvefen.content_base.state

/**
 * Continuation behavior attached to a [ContentDataHolder.PendingData].
 */
enum class ContentHandoffMode {
    CONTINUE_SOURCE,
    RESTART_SOURCE,
    /**
     * Set by setProfileVideoAnchor, which leaves reelsAnchorPostId null.
     */
    PROFILE_VIDEOS_AROUND_ANCHOR,
}
