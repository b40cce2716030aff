package org.elvefen.guests

import backend.stub.addPost
import kotlinx.coroutines.runBlocking
import org.elvefen.domain.usecase.TrackActivityUseCase
import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.guests.adapters.viewHolders.models.DownloadModel
import org.elvefen.guests.adapters.viewHolders.models.GuestModel
import org.elvefen.guests.viewmodels.ActivitiesViewModel
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.StubJobs
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.settle
import org.elvefen.testing.AppOnStub.signIn
import org.elvefen.testing.AppOnStub.stub
import org.elvefen.guests.repository.GuestsThreadRepository
import org.junit.AfterClass
import org.robolectric.RuntimeEnvironment
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.recipients.Recipient
import org.whispersystems.signalservice.api.push.ServiceId
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** Area L: what others did to my profile and posts, as the guests screen's view model gives it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GuestsJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  /**
   * What the screen's view model gives one tab. (ActivitiesAndGuestsActivity itself can't be shown here: its list
   * reads Remote Config, and no FirebaseApp is set up in this build.)
   */
  private fun shown(type: String): List<BaseGuestViewItem> {
    val vm = GlobalContext.get().get<ActivitiesViewModel>()
    vm.loadItems(type)
    Thread.sleep(500); settle()
    return vm.items.value!!
  }

  @Test
  fun L1_a_profile_visitor_shows_among_my_guests() {
    val me = signIn("Me")
    signIn("Visitor")
    GlobalContext.get().get<ProfileRepository>().getUserProfileInfo(id = me.id)
    StubJobs.signIn(me)
    assertEquals(listOf("Visitor"), shown("guests").filterIsInstance<GuestModel>().map { it.item.user?.profileName })
  }

  @Test
  fun L4_a_download_of_my_post_is_reported_and_shows_in_my_activities() = runBlocking {
    val me = signIn("Me")
    val post = stub.addPost(me, "mine")
    signIn("Downloader")
    GlobalContext.get().get<TrackActivityUseCase>()("downloads", "post", post.id.toLong())
    StubJobs.signIn(me)
    assertEquals(listOf("Downloader"), shown("downloads").filterIsInstance<DownloadModel>().map { it.item.user?.profileName })
  }

  @Test
  fun L3_the_guests_thread_counts_my_new_guests() {
    val me = signIn("Me")
    signIn("Visitor")
    GlobalContext.get().get<ProfileRepository>().getUserProfileInfo(id = me.id)
    StubJobs.signIn(me)
    GuestsThreadRepository.refreshGuestCounts(RuntimeEnvironment.getApplication())
    Thread.sleep(500); settle()
    val guests = Recipient.resolved(SignalDatabase.recipients().getOrInsertFromServiceId(ServiceId.from(GuestsThreadRepository.GUESTS_UUID)!!))
    assertEquals(1L, SignalDatabase.threads().getUnreadMessageCount(SignalDatabase.threads().getOrCreateThreadIdFor(guests)))
  }
}
