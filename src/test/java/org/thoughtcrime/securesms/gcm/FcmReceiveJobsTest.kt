/*
 * Checks that a share of my post reaches me as a push notification exactly once, and that tapping
 * it opens the post. The post is made as "Me", the share is recorded while signed in as "Sharer",
 * and then the session switches back to Me. The FcmReceiveService is then fed RemoteMessages built
 * from plain key/value bundles. Each delivery blocks until Me's PushDetailsJob queue is empty.
 * This lets each assertion see the notification state that the delivery and its job left behind.
 */
package org.thoughtcrime.securesms.gcm

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.core.os.bundleOf
import backend.stub.addPost
import backend.stub.pushes
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.elvefen.StubJobs
import org.elvefen.StubJobs.await
import org.elvefen.StubJobs.koin
import org.elvefen.domain.usecase.TrackActivityUseCase
import org.elvefen.posts_v2.PostActivity
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.stub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.thoughtcrime.securesms.MainActivity
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.keyvalue.SignalStore

/** Area M1: a server push delivered to the host's messaging service as Firebase delivers it. */
@RunWith(RobolectricTestRunner::class)
class FcmReceiveJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  @Test
  fun M1_a_share_of_my_post_arrives_as_a_push_and_shows_once() = runBlocking {
    val me = AppOnStub.user("Me")
    val post = stub.addPost(me, "mine")
    AppOnStub.signIn("Sharer")
    // The share is recorded against Me's post id while Sharer is the signed-in user, so the stub
    // backend has one push queued for Me when the delivery starts.
    koin<TrackActivityUseCase>()("shares", "post", post.id.toLong())
    StubJobs.signIn(me.phone, me.name)
    SignalStore.account().isRegistered = true
    val app = RuntimeEnvironment.getApplication()
    // Granted before the service is built, so that the notifications it posts are allowed through
    // to the shadow NotificationManager.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    val service = Robolectric.buildService(FcmReceiveService::class.java).create().get()
    // Each delivery waits until the job it may have added has run.
    fun deliver(vararg data: Pair<String, String>) {
      service.onMessageReceived(RemoteMessage(bundleOf(*data)))
      // takeIf turns a false "queues empty" into null, so the await keeps waiting until the queue
      // for Me's uuid has drained.
      await { ApplicationDependencies.getJobManager().areQueuesEmpty(setOf("PushDetailsJob:${me.uuid}")).takeIf { it } }
    }

    // single() also asserts that the share produced exactly one push for Me.
    val id = stub.pushes.of(me).single().id
    deliver("payload_version" to "2", "notification_id" to id)
    val shown = notifications.allNotifications.single()
    assertEquals("Sharer" to "shares your post",
      shown.extras.getString(Notification.EXTRA_TITLE) to shown.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
    // A second delivery with the same notification_id, and an ACTIVITIES message for the same
    // post, must not add a notification. assertSame checks that the one shown is still the very
    // same Notification object.
    deliver("payload_version" to "2", "notification_id" to id)
    deliver("type" to "ACTIVITIES", "postId" to post.id)
    assertSame(shown, notifications.allNotifications.single())
    // A tap opens the shared post.
    val main = AppOnStub.show(MainActivity::class.java, shadowOf(shown.contentIntent).savedIntent)
    // The content intent is replayed into MainActivity, and the activity that MainActivity starts
    // next must be PostActivity.
    assertEquals(PostActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
  }
}
