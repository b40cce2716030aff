/*
 * Sends content events through the ContentEventReporter taken from Koin and checks that they reach
 * the stub's events ingest. Each test first marks post 4242 as the active item with viewing. It
 * then triggers a hide, a screen pause or a completed external share. Finally, sent flushes the
 * EventDispatcher and polls the stub for an event of the wanted type for that post under the
 * signed-in user.
 */
package org.elvefen.events

import android.content.Intent
import android.app.PendingIntent
import android.os.Looper
import backend.stub.events
import clientapi.events.v1.ContentEventType
import kotlinx.coroutines.runBlocking
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.ContentSource
import org.elvefen.domain.model.ContentType
import org.elvefen.domain.model.Post
import org.elvefen.events.dispatch.EventDispatcher
import org.elvefen.events.share.ShareCompletionReceiver
import org.elvefen.events.taxonomy.ContentOrigin
import org.elvefen.events.taxonomy.Surface
import org.elvefen.StubJobs
import org.elvefen.StubJobs.until
import org.elvefen.StubJobs.koin
import org.elvefen.StubJobs.stub
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** N1, N2: content events from the app's reporter reach the events ingest, through Koin and the stub. */
@RunWith(RobolectricTestRunner::class)
class EventsJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = StubJobs.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  /**
   * JUnit builds a new instance for each test, so each test signs in a fresh user. stub.nextId
   * makes the phone number unique, and each test reads only its own events from byUser.
   */
  private val me = StubJobs.signIn("+99365${stub.nextId()}", "Viewer")
  private val reporter = koin<ContentEventReporter>()
  private val postId = 4242L

  private fun sent(type: ContentEventType) {
    // flushAndAwait pushes out queued events with a timeout of 5,000 before polling. The polling
    // then waits until the stub holds a matching event for this post.
    runBlocking { koin<EventDispatcher>().flushAndAwait("test", 5_000) }
    until { stub.events.byUser[me.id]?.values?.any { it.event_type == type && it.content_id == postId } == true }
  }

  /**
   * The first argument, 1, is the same value the second N1 test later passes to onScreenPaused.
   */
  private fun viewing() = reporter.onItemActive(1L, ContentItem(Post(postId)), ContentType.POST, ContentSource.Recommendations,
    ContentOrigin.UNKNOWN, Surface.FEED)

  @Test
  fun N1_hiding_the_viewed_post_is_sent_to_the_ingest() {
    viewing()
    reporter.onHidePost(postId)
    sent(ContentEventType.CONTENT_EVENT_TYPE_HIDE_POST)
  }

  @Test
  fun N1_the_view_of_a_hidden_post_is_sent_when_its_screen_pauses() {
    viewing()
    // Advancing the main looper by one second lets time pass while the post is active. The view
    // event is still expected to be sent after the post is hidden and its screen paused.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    reporter.onHidePost(postId)
    reporter.onScreenPaused(1L)
    sent(ContentEventType.CONTENT_EVENT_TYPE_VIEW)
  }

  @Test
  fun N2_a_completed_external_share_is_sent() {
    viewing()
    val app = RuntimeEnvironment.getApplication()
    // chooser is given the post id. The PendingIntent below is looked up with request code
    // postId.toInt(), which is 4242, and FLAG_NO_CREATE. getBroadcast therefore returns null, and
    // send fails the test, unless chooser registered that broadcast.
    ShareCompletionReceiver.chooser(app, Intent(Intent.ACTION_SEND), postId)
    // The share sheet fires the chooser's callback once a target was picked.
    PendingIntent.getBroadcast(app, postId.toInt(), Intent(app, ShareCompletionReceiver::class.java),
      PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE).send()
    // idle delivers the broadcast to ShareCompletionReceiver on the main looper before the event
    // is awaited.
    shadowOf(Looper.getMainLooper()).idle()
    sent(ContentEventType.CONTENT_EVENT_TYPE_SHARE_EXTERNAL)
  }
}
