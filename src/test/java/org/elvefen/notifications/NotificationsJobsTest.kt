package org.elvefen.notifications

import androidx.recyclerview.widget.RecyclerView
import backend.stub.addPost
import kotlinx.coroutines.runBlocking
import org.elvefen.domain.usecase.TrackActivityUseCase
import org.elvefen.notifications.adapters.NotificationsAdapter
import org.elvefen.notifications.views.activities.NotificationsActivity
import org.elvefen.StubJobs
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.all
import org.elvefen.testing.AppOnStub.show
import org.elvefen.testing.AppOnStub.signIn
import org.elvefen.testing.AppOnStub.stub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Area M: the in-app notifications screen, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationsJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  @Test
  fun M2_notifications_list_shows_who_shared_my_post() = runBlocking {
    val me = signIn("Me")
    val post = stub.addPost(me, "mine")
    signIn("Sharer")
    GlobalContext.get().get<TrackActivityUseCase>()("shares", "post", post.id.toLong())
    StubJobs.signIn(me)
    val screen = show(NotificationsActivity::class.java, android.content.Intent(RuntimeEnvironment.getApplication(), NotificationsActivity::class.java))
    val shown = screen.window.decorView.all(RecyclerView::class.java).mapNotNull { it.adapter as? NotificationsAdapter }.flatMap { it.items }
    assertEquals(listOf("Sharer" to "shares"), shown.map { it.user?.profileName to it.activityType })
  }
}
