package org.elvefen.profile

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.stub.addPost
import backend.stub.blocks
import org.elvefen.profile.adapters.PostsAdapter
import org.elvefen.profile.adapters.UsersAdapter
import org.elvefen.profile.view.activities.PostHiddenUsersActivity
import org.elvefen.profile.view.activities.ProfileActivity
import org.elvefen.profile.viewmodel.MyProfileViewModel
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.elvefen.testing.AppOnStub.settle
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.thoughtcrime.securesms.R

/** Area E: the profile screens as openProfile starts them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

  @Test
  fun E1_E3_another_users_profile_shows_name_counts_and_posts() {
    val me = signIn("Me")
    val author = AppOnStub.user("Anna")
    stub.addPost(author, "hello")
    me.following += author.id
    val screen = show(ProfileActivity::class.java,
      ProfileActivity.newIntent(RuntimeEnvironment.getApplication(), author.id, null, null))
    assertEquals("Anna", screen.text(R.id.name))
    assertEquals(listOf("1", "1", "0"), listOf(R.id.postsCount, R.id.followersCount, R.id.followingsCount).map { screen.text(it) })
    val grid = screen.window.decorView.all(RecyclerView::class.java).mapNotNull { it.adapter as? PostsAdapter }
    assertEquals(listOf("hello"), grid.flatMap { a -> a.items.map { it.description } })
  }

  @Test
  fun E2_own_profile_shows_my_name_and_counts() {
    val me = signIn("Meret")
    stub.addPost(me, "mine")
    val screen = show(ProfileActivity::class.java,
      ProfileActivity.newIntent(RuntimeEnvironment.getApplication(), null, null, null, isSelf = true))
    assertEquals("Meret", screen.text(R.id.name))
    assertEquals("1", screen.text(R.id.postsCount))
  }

  @Test
  fun E10_blocked_users_screen_lists_whom_i_blocked() {
    val me = signIn("Me")
    val pest = AppOnStub.user("Pest")
    AppOnStub.user("Friend")
    stub.blocks.byUser[me.id] = mutableSetOf(pest.id)
    val screen = show(PostHiddenUsersActivity::class.java, PostHiddenUsersActivity.newIntent(RuntimeEnvironment.getApplication()))
    val list = screen.window.decorView.all(RecyclerView::class.java).mapNotNull { it.adapter as? UsersAdapter }
    assertEquals(listOf("Pest"), list.flatMap { a -> a.items.map { it?.profileName } })
  }

  @Test
  fun E4_edited_gender_and_birthday_are_saved_on_the_server_and_in_my_profile() = runBlocking {
    signIn("Me")
    val vm = GlobalContext.get().get<MyProfileViewModel>()
    vm.loadProfile(false)
    Thread.sleep(500); settle()
    vm.updateGender(2)
    vm.updateBirthDay(946684800000)
    Thread.sleep(500); settle()
    val local = vm.repository.getMyProfile(refresh = false)
    val server = vm.repository.getMyProfile(refresh = true)
    assertEquals(listOf(2 to 946684800000, 2 to 946684800000), listOf(local, server).map { it.gender to it.birthday })
  }

  @Test
  fun E6_follow_button_on_a_profile_follows_on_the_server() {
    val me = signIn("Me")
    val author = AppOnStub.user("Anna")
    val screen = show(ProfileActivity::class.java,
      ProfileActivity.newIntent(RuntimeEnvironment.getApplication(), author.id, null, null))
    screen.findViewById<TextView>(R.id.followButton).performClick()
    Thread.sleep(300); AppOnStub.settle()
    assertEquals(setOf(author.id), me.following.toSet())
    assertEquals(screen.getString(R.string.un_subscribe), screen.text(R.id.followButton))
  }
}
