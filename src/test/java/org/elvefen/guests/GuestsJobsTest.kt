/*
 * Checks what the guests screen's view model and state holder report after another user acts on my
 * profile or post on the stub backend. Each test signs in as me, then as another user who acts:
 * either by fetching my profile or by reporting a download through TrackActivityUseCase. It then
 * signs back in as me and reads the result. The result is read from one tab's items in
 * ActivitiesViewModel, from the badge count in ActivitiesStateHolder, or from the guests row in
 * MainActivity's chat list.
 */
package org.elvefen.guests

import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import backend.stub.addPost
import kotlinx.coroutines.runBlocking
import org.elvefen.domain.usecase.TrackActivityUseCase
import org.elvefen.guests.adapters.BaseGuestViewItem
import org.elvefen.guests.adapters.viewHolders.models.DownloadModel
import org.elvefen.guests.adapters.viewHolders.models.GuestModel
import org.elvefen.guests.viewmodels.ActivitiesStateHolder
import org.elvefen.guests.viewmodels.ActivitiesViewModel
import org.elvefen.guests.views.ActivitiesAndGuestsActivity
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.StubJobs
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.settle
import org.elvefen.testing.AppOnStub.signIn
import org.elvefen.testing.AppOnStub.stub
import org.junit.AfterClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.thoughtcrime.securesms.MainActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.Screen
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    // loadItems only starts the load. The fixed half-second sleep and then settle give it time to
    // finish before items is read, and the read throws if items is still null.
    val vm = GlobalContext.get().get<ActivitiesViewModel>()
    vm.loadItems(type)
    Thread.sleep(500); settle()
    return vm.items.value!!
  }

  @Test
  fun L1_a_profile_visitor_shows_among_my_guests() {
    val me = signIn("Me")
    signIn("Visitor")
    // Visitor is signed in last, so Visitor is the one fetching my profile. The test expects this
    // fetch to make Visitor one of my guests.
    GlobalContext.get().get<ProfileRepository>().getUserProfileInfo(id = me.id)
    StubJobs.signIn(me)
    // Only GuestModel rows are kept, so other kinds of item in the tab do not affect the check.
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
  fun L3_a_badge_cleared_while_the_counts_are_fetched_stays_cleared() = runBlocking {
    val me = signIn("Me")
    signIn("Visitor")
    GlobalContext.get().get<ProfileRepository>().getUserProfileInfo(id = me.id)
    StubJobs.signIn(me)
    val holder = GlobalContext.get().get<ActivitiesStateHolder>()
    holder.clearActivitiesBadge()
    // The badge is cleared before the counts are fetched, and the fetch returns 1 for the single
    // visit. After settle the count must still be 0, so the fetched total must not overwrite the
    // earlier clear.
    assertEquals(1, holder.fetchAndGetTotal())
    settle()
    assertEquals(0, holder.totalActivitiesCount.value)
  }

  @Test
  fun L3_the_chats_tab_shows_the_guests_thread_with_my_new_guests_and_opens_the_guests_screen() {
    val me = signIn("Me")
    signIn("Visitor")
    GlobalContext.get().get<ProfileRepository>().getUserProfileInfo(id = me.id)
    StubJobs.signIn(me)
    SignalStore.account().isRegistered = true
    // The account is marked registered before MainActivity is shown with the intent from clearTop.
    val main = AppOnStub.show(MainActivity::class.java, MainActivity.clearTop(RuntimeEnvironment.getApplication()))
    val list = main.findViewById<RecyclerView>(R.id.conversation_list)
    fun row() = list.children.firstOrNull { it.findViewById<TextView>(R.id.conversation_list_item_name).text == "Guests and activities" }
    // row searches the list's current children by name text. Screen.until returns whether that row
    // appeared.
    assertTrue(Screen.until { row() != null })
    // The unread counter is expected to show 1, for the single visit.
    assertEquals("1", row()!!.findViewById<TextView>(R.id.conversation_list_item_unread).text.toString())
    row()!!.performClick()
    // Clicking the row must start ActivitiesAndGuestsActivity, which is read back from the
    // shadow's next started activity.
    assertEquals(ActivitiesAndGuestsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
  }
}
