package org.elvefen.stories_v2.state

import org.elvefen.domain.stories.model.UserStory

/**
 * Index of the first segment that is neither flagged seen nor marked seen in
 * [seenStore]; 0 when every segment has been seen.
 */
fun UserStory.firstUnseenSegment(seenStore: StorySeenStore? = null): Int {
    // A segment counts as seen if its own flag or the store says so; a null store checks only the
    // flag.
    val idx = segments.indexOfFirst { seg -> !seg.seen && (seenStore == null || !seenStore.isSegmentSeen(seg.id)) }
    // A fully seen story restarts at segment 0 instead of -1.
    return if (idx < 0) 0 else idx
}

/**
 * Order a list so already-seen users go to the end, stable otherwise.
 */
fun List<UserStory>.sortedBySeen(seenStore: StorySeenStore): List<UserStory> =
    sortedWith(
        compareBy(
            { story ->
                // false (unseen) sorts before true (seen).
                !story.hasUnseen || seenStore.isUserSeen(story.author.id, story.latestPublishedAtMs)
            },
        ),
    )
