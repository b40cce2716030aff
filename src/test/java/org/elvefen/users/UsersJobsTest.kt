/*
 * Drives user search, profile follower and following lists, message-request lists, recommendations
 * and trending users through ContactsViewModel, GridPostsRepository, ProfileActivity and
 * TrendingActivity. Each test first sets up users and follow links in the shared `stub` backend,
 * which starts once before the class and closes once after it. Every test signs in first and
 * creates the users it checks. Screens are read by walking the view tree for RecyclerViews whose
 * adapter is a UsersAdapter. `settle()` runs after each navigation or tap so the lists are filled
 * before they are read.
 */
package org.elvefen.users

import android.app.Activity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.stub.MessageRequests
import backend.stub.messageRequests
import backend.stub.addPost
import backend.stub.postActions
import org.elvefen.contacts.viewmodel.ContactsViewModel
import org.elvefen.grid_posts.repository.GridPostsRepository
import kotlinx.coroutines.runBlocking
import org.elvefen.profile.adapters.UsersAdapter
import org.elvefen.profile.adapters.UsersListType
import org.elvefen.profile.view.activities.ProfileActivity
import org.elvefen.profile.view.fragments.FollowersPagerFragment
import org.elvefen.request.models.UserModel
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.all
import org.elvefen.testing.AppOnStub.settle
import org.elvefen.testing.AppOnStub.show
import org.elvefen.testing.AppOnStub.signIn
import org.elvefen.testing.AppOnStub.stub
import org.elvefen.trending.views.activities.TrendingActivity
import org.elvefen.users.model.UserWithFooter
import android.view.View
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.thoughtcrime.securesms.R

/** Area F: search, followers and trending users through the app's screens and view models, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class UsersJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  /**
   * Gathers names from every UsersAdapter under this view, in view-tree order and then adapter
   * order. `mapNotNull` drops only adapters of other types, so a null item still yields a null
   * name.
   */
  private fun View.userNames() = all(RecyclerView::class.java).mapNotNull { it.adapter as? UsersAdapter }
    .flatMap { a -> a.items.map { it?.profileName } }

  @Test
  fun F1_search_finds_a_user_and_keeps_them_in_history() {
    signIn("Me")
    val anna = AppOnStub.user("Annagul")
    val vm = GlobalContext.get().get<ContactsViewModel>()
    // "annag" is expected to match only "Annagul". The sleep and then `settle()` give the search
    // result time to reach `vm.users`, and `value!!` fails the test if nothing arrived.
    vm.searchContacts("annag")
    Thread.sleep(500); settle()
    assertEquals(listOf(anna.id), vm.users.value!!.map { it.id })
    // The history entry is built from anna's own fields. The history is read back through
    // `combinedUsers`, whose first element must be a UserWithFooter holding exactly that user.
    vm.insertUserToHistory(UserModel(anna.id, anna.name, anna.username, false, null, false, null))
    vm.getSearchHistoryData()
    Thread.sleep(500); settle()
    assertEquals(listOf(anna.id), (vm.combinedUsers.value.first() as UserWithFooter).users!!.map { it.user!!.id })
  }

  /** The users lists on screen, by type. */
  private fun Activity.lists() = window.decorView.all(RecyclerView::class.java).mapNotNull { it.adapter as? UsersAdapter }
    .associate { a -> a.type to a.items.toList() }

  /**
   * Switches the ViewPager2 to the given index and settles, so that page's list exists before
   * `lists()` reads it. In these tests page 0 shows followers, 1 subscriptions and 2
   * recommendations.
   */
  private fun Activity.page(page: Int) { findViewById<ViewPager2>(R.id.pager).currentItem = page; settle() }

  @Test
  fun F3_the_counts_of_a_profile_open_its_followers_and_following_and_mine() {
    val me = signIn("Me")
    // The follow graph is: Me and Fan follow Anna, Anna follows Idol, and Mine follows Me. So
    // Anna's followers are expected as [Me, Fan], her subscriptions as [Idol], my subscriptions as
    // [Anna] and my followers as [Mine].
    val anna = AppOnStub.user("Anna").also { me.following += it.id }
    AppOnStub.user("Fan").following += anna.id
    anna.following += AppOnStub.user("Idol").id
    AppOnStub.user("Mine").following += me.id
    // Keys each list on screen by its UsersListType; a type with no list shown gives null, which
    // fails the comparison.
    fun shown(screen: ProfileActivity) = screen.lists().mapValues { (_, users) -> users.map { it?.profileName } }
    fun ProfileActivity.tap(id: Int) = findViewById<View>(id).performClick().also { settle() }
    val theirs = show(ProfileActivity::class.java, ProfileActivity.newIntent(RuntimeEnvironment.getApplication(), anna.id, null, null))
    theirs.tap(R.id.followersCount)
    assertEquals(listOf("Me", "Fan"), shown(theirs)[UsersListType.Followers])
    theirs.page(1)
    assertEquals(listOf("Idol"), shown(theirs)[UsersListType.Subscriptions])
    // A null id with `isSelf` opens the signed-in user's own profile. Tapping `followingsCount`
    // lands on subscriptions, so `page(0)` goes back to followers.
    val mine = show(ProfileActivity::class.java, ProfileActivity.newIntent(RuntimeEnvironment.getApplication(), null, null, null, isSelf = true))
    mine.tap(R.id.followingsCount)
    assertEquals(listOf("Anna"), shown(mine)[UsersListType.Subscriptions])
    mine.page(0)
    assertEquals(listOf("Mine"), shown(mine)[UsersListType.Followers])
  }

  @Test
  fun F3_request_mode_of_my_lists_shows_the_message_requests_received_and_sent() {
    val me = signIn("Me")
    val bob = AppOnStub.user("Bob")
    val carl = AppOnStub.user("Carl")
    // One request goes from Bob to me (received) and one from me to Carl (sent), each with a fresh
    // id from `nextId()`.
    stub.messageRequests.all += MessageRequests.Request(stub.nextId(), bob.id, me.id)
    stub.messageRequests.all += MessageRequests.Request(stub.nextId(), me.id, carl.id)
    val mine = show(ProfileActivity::class.java, ProfileActivity.newIntent(RuntimeEnvironment.getApplication(), null, null, null, isSelf = true))
    (mine.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
      .navigate(R.id.followersPagerFragment, FollowersPagerFragment.args(null, 0, forRequests = true)); settle()
    // The pager is opened through the nav graph with `forRequests = true` rather than by a tap.
    // The received list is read on page 0 before `page(1)` brings up the sent list.
    val received = mine.lists()[UsersListType.MessageRequest]
    mine.page(1)
    // Both lists are joined so that one assertion checks each name together with its
    // `messageRequestStatus`.
    assertEquals(listOf("Bob" to 1, "Carl" to 1),
      (received.orEmpty() + mine.lists()[UsersListType.SentMessageRequest].orEmpty()).map { it?.profileName to it?.messageRequestStatus })
  }

  @Test
  fun F3_an_empty_recommendations_page_after_one_with_users_shows_its_empty_state() {
    signIn("Me")
    val anna = AppOnStub.user("Anna")
    // Fan follows Anna and Idol, and Anna follows nobody. Anna's recommendations are expected to
    // hold Idol, and Fan's to be empty.
    val fan = AppOnStub.user("Fan").apply { following += listOf(anna.id, AppOnStub.user("Idol").id) }
    // Opens the user's profile, taps the followers count and moves to page 2. It returns the one
    // RecyclerView whose adapter type is Recommendations; `single` fails on zero or several.
    fun recommendations(id: Int) = show(ProfileActivity::class.java, ProfileActivity.newIntent(RuntimeEnvironment.getApplication(), id, null, null))
      .run { findViewById<View>(R.id.followersCount).performClick(); settle(); page(2); window.decorView }
      .all(RecyclerView::class.java).single { (it.adapter as? UsersAdapter)?.type == UsersListType.Recommendations }
    assertEquals(listOf("Idol"), (recommendations(anna.id).adapter as UsersAdapter).items.map { it?.profileName })
    // Fan's list opens after Anna's had users. It must report 0 items, and the `empty_state` view
    // found through the list's parent must be shown.
    val none = recommendations(fan.id)
    assertEquals(0 to true, none.adapter!!.itemCount to (none.parent as View).findViewById<View>(R.id.empty_state).isShown)
  }

  @Test
  fun F4_trending_today_ranks_users_whose_posts_drew_reactions() {
    val me = signIn("Me")
    val star = AppOnStub.user("Star")
    // Quiet's post gets no reactions, while Star's post gets one "like" from me, keyed by the
    // post's id. Only Star is expected on the trending screen.
    AppOnStub.user("Quiet").also { stub.addPost(it, "no one looks") }
    stub.postActions.reactions[stub.addPost(star, "look").id] = mutableMapOf(me.id to "like")
    val screen = show(TrendingActivity::class.java, TrendingActivity.newIntent(RuntimeEnvironment.getApplication()))
    assertEquals(listOf("Star"), screen.window.decorView.userNames())
  }

  @Test
  fun F5_recommended_users_leave_out_whom_i_follow_or_dismissed() = runBlocking {
    val me = signIn("Me")
    val followed = AppOnStub.user("Followed")
    val dull = AppOnStub.user("Dull")
    val popular = AppOnStub.user("Popular").also { p -> followed.following += p.id }
    me.following += followed.id
    val grid = GlobalContext.get().get<GridPostsRepository>()
    // Keeps only this test's users, in the order the repository returned them, so any other users
    // held by the shared backend don't affect the comparison.
    val ours = setOf(followed.id, dull.id, popular.id)
    suspend fun shown() = grid.getRecommendationUsers().data!!.map { it.userId }.filter { it in ours }
    assertEquals(listOf(popular.id, dull.id), shown())
    // After Dull is declined, the next call must return Popular alone.
    grid.declineRecommendedUser(dull.id)
    assertEquals(listOf(popular.id), shown())
  }
}
