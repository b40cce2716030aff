package org.elvefen.guests

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import backend.stub.addPost
import kotlinx.coroutines.runBlocking
import org.elvefen.domain.usecase.TrackActivityUseCase
import org.elvefen.guests.adapters.GuestsAdapter
import org.elvefen.guests.adapters.viewHolders.models.DownloadModel
import org.elvefen.guests.adapters.viewHolders.models.GuestModel
import org.elvefen.guests.views.ActivitiesAndGuestsActivity
import org.elvefen.profile.repository.ProfileRepository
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
import org.thoughtcrime.securesms.keyvalue.SignalStore

/** Area L: what others did to my profile and posts, as the guests screen shows it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GuestsJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  private fun open(type: String): Activity = show(ActivitiesAndGuestsActivity::class.java,
    ActivitiesAndGuestsActivity.newIntent(RuntimeEnvironment.getApplication(), type))

  private fun Activity.shown() = window.decorView.all(RecyclerView::class.java).mapNotNull { it.adapter as? GuestsAdapter }
    .flatMap { it.items }

  @Test
  fun L1_a_profile_visitor_shows_among_my_guests() {
    val me = signIn("Me")
    val myToken = SignalStore.account().socialToken
    signIn("Visitor")
    GlobalContext.get().get<ProfileRepository>().getUserProfileInfo(id = me.id)
    SignalStore.account().socialToken = myToken
    assertEquals(listOf("Visitor"), open("guests").shown().filterIsInstance<GuestModel>().map { it.item.user?.profileName })
  }

  @Test
  fun L4_a_download_of_my_post_is_reported_and_shows_in_my_activities() = runBlocking {
    val me = signIn("Me")
    val myToken = SignalStore.account().socialToken
    val post = stub.addPost(me, "mine")
    signIn("Downloader")
    GlobalContext.get().get<TrackActivityUseCase>()("downloads", "post", post.id.toLong())
    SignalStore.account().socialToken = myToken
    assertEquals(listOf("Downloader"), open("downloads").shown().filterIsInstance<DownloadModel>().map { it.item.user?.profileName })
  }
}
