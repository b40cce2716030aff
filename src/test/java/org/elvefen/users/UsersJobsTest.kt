package org.elvefen.users

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import backend.stub.addPost
import backend.stub.postActions
import org.elvefen.contacts.viewmodel.ContactsViewModel
import org.elvefen.grid_posts.repository.GridPostsRepository
import kotlinx.coroutines.runBlocking
import org.elvefen.profile.adapters.UsersAdapter
import org.elvefen.profile.adapters.UsersListType
import org.elvefen.profile.view.fragments.FollowingAndFollowersFragment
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Area F: search, followers and trending users through the app's screens and view models, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class UsersJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  private fun View.userNames() = all(RecyclerView::class.java).mapNotNull { it.adapter as? UsersAdapter }
    .flatMap { a -> a.items.map { it?.profileName } }

  @Test
  fun F1_search_finds_a_user_and_keeps_them_in_history() {
    signIn("Me")
    val anna = AppOnStub.user("Annagul")
    val vm = GlobalContext.get().get<ContactsViewModel>()
    vm.searchContacts("annag")
    Thread.sleep(500); settle()
    assertEquals(listOf(anna.id), vm.users.value!!.map { it.id })
    vm.insertUserToHistory(UserModel(anna.id, anna.name, anna.username, false, null, false, null))
    vm.getSearchHistoryData()
    Thread.sleep(500); settle()
    assertEquals(listOf(anna.id), (vm.combinedUsers.value.first() as UserWithFooter).users!!.map { it.user!!.id })
  }

  @Test
  fun F3_followers_list_shows_who_follows_me() {
    val me = signIn("Me")
    AppOnStub.user("Fan").following += me.id
    AppOnStub.user("Other")
    val host = Robolectric.buildActivity(AppCompatActivity::class.java)
      .apply { get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar) }.setup().get()
    host.supportFragmentManager.beginTransaction()
      .add(android.R.id.content, FollowingAndFollowersFragment.newFragment(UsersListType.Followers, true, null, false)).commitNow()
    settle()
    assertEquals(listOf("Fan"), host.window.decorView.userNames())
  }

  @Test
  fun F4_trending_today_ranks_users_whose_posts_drew_reactions() {
    val me = signIn("Me")
    val star = AppOnStub.user("Star")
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
    val ours = setOf(followed.id, dull.id, popular.id)
    suspend fun shown() = grid.getRecommendationUsers().data!!.map { it.userId }.filter { it in ours }
    assertEquals(listOf(popular.id, dull.id), shown())
    grid.declineRecommendedUser(dull.id)
    assertEquals(listOf(popular.id), shown())
  }
}
