/*
 * Checks that a story reaction is stored as a message in the author's thread and can later be
 * flagged by its segment id. The JobManager provider throws if it is ever asked for a job manager,
 * so the send must complete without going through the job system. The sender's Completable is
 * awaited on the test thread. After that, the thread snippet and the deletion marking are read
 * straight from the database.
 */
package org.thoughtcrime.securesms.storyinteraction

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.database.model.databaseprotos.StoryInteraction
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.recipients.Recipient

/** J4: a story reaction lands in the author's chat, and is flagged when the story is gone. */
@RunWith(RobolectricTestRunner::class)
class StoryInteractionSenderTest {

  @Before
  fun setUp() {
    ApplicationDependencies.init(RuntimeEnvironment.getApplication(), object : ApplicationDependencies.Provider {
      // Any request for a job manager fails the test with an error.
      override fun provideJobManager() = error("no jobs in this test")
    })
  }

  @Test
  fun reactionIsStoredInTheAuthorsThreadAndMarkedWhenTheStoryIsGone() {
    val author = Recipient.resolved(SignalDatabase.recipients.getOrInsertFromE164("+15550100"))
    val reaction = StoryInteraction.newBuilder()
      .setInteractionKind(StoryInteraction.InteractionKind.INTERACTION_KIND_REACTION)
      .setSegmentId("seg-1")
      .setEmoji("🔥")
      .build()

    // blockingAwait waits until the send completes, or rethrows its error, before the assertions
    // run.
    StoryInteractionSender.send(RuntimeEnvironment.getApplication(), author, reaction).blockingAwait()

    val threadId = SignalDatabase.threads.getThreadIdIfExistsFor(author.id)
    // The thread's body becomes the reaction's emoji.
    assertEquals("🔥", SignalDatabase.threads.getThreadRecord(threadId)?.body)
    // Exactly one story interaction carries segment "seg-1", and marking it as deleted reports one
    // row.
    assertEquals(1, SignalDatabase.mms.markAllStoryInteractionsAsDeletedBySegmentId("seg-1"))
  }
}
