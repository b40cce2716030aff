package org.elvefen.stories_v2

import org.elvefen.domain.stories.model.SegmentMediaType
import org.elvefen.domain.stories.model.StoryAuthor
import org.elvefen.domain.stories.model.StorySegment
import org.elvefen.domain.stories.model.UserStory
import org.elvefen.stories_v2.state.StorySeenStore
import org.elvefen.stories_v2.state.firstUnseenSegment
import org.elvefen.stories_v2.state.sortedBySeen
import org.junit.Assert.assertEquals
import org.junit.Test

/** J1/J2: where the viewer starts an author's stories, and how the tray orders seen authors. */
class StorySeenStoreTest {
  private fun segment(id: String, seen: Boolean = false) =
    StorySegment(id = id, serverId = id, mediaType = SegmentMediaType.IMAGE, durationMs = 5000, createdAt = 1, seen = seen)

  private fun story(id: String, latest: Long, vararg segments: StorySegment) =
    UserStory(StoryAuthor(id, id), segments.toList(), hasUnseen = true, latestPublishedAtMs = latest)

  @Test
  fun startsAtTheFirstSegmentNeitherFlaggedNorMarkedSeen() {
    val store = StorySeenStore()
    val user = story("a", 10, segment("s1", seen = true), segment("s2"), segment("s3"))
    assertEquals(1, user.firstUnseenSegment(store))
    store.markSegmentSeen("s2")
    assertEquals(2, user.firstUnseenSegment(store))
    store.markSegmentSeen("s3")
    // Everything seen: the story restarts at its first segment.
    assertEquals(0, user.firstUnseenSegment(store))
  }

  @Test
  fun seenAuthorsMoveBehindUnseenOnesUntilTheyPostAgain() {
    val store = StorySeenStore()
    val a = story("a", 10, segment("a1"))
    val b = story("b", 20, segment("b1"))
    store.markUserSeen("a", 10)
    assertEquals(listOf("b", "a"), listOf(a, b).sortedBySeen(store).map { it.author.id })
    // A newer story of "a" is past the watermark, so "a" counts as unseen again.
    val aNew = a.copy(latestPublishedAtMs = 11)
    assertEquals(listOf("a", "b"), listOf(aNew, b).sortedBySeen(store).map { it.author.id })
  }
}
