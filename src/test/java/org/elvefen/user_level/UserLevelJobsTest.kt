/*
 * Checks the level sheet opened from the level button of two profiles after one Super Like send
 * between them. The author and the signed-in user are created in the stub. The user is given 12
 * spendable Super Likes and sends all 12 to the author's post through the app's own repository.
 * Each profile screen is then opened, its level button tapped, and the sheet's texts read once
 * "Level 2" shows.
 */
package org.elvefen.user_level

import backend.stub.addPost
import backend.stub.superLikes
import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import kotlinx.coroutines.runBlocking
import org.elvefen.StubJobs
import org.elvefen.StubJobs.koin
import org.elvefen.domain.repository.SuperLikeRepository
import org.elvefen.request.models.SuperLikeSendRequest
import org.elvefen.profile.view.activities.ProfileActivity
import org.elvefen.testing.AppOnStub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.Screen

/** S1, S2 from the level buttons of the profiles, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class UserLevelJobsTest {
  companion object {
    @JvmStatic @BeforeClass fun start() = StubJobs.start()
    @JvmStatic @AfterClass fun stop() = StubJobs.stub.close()
  }

  @Test
  fun S1_S2_the_level_buttons_of_my_profile_and_theirs_show_the_levels_grown_with_super_likes() {
    val author = StubJobs.stub.createUser("+99365100002", "Author").first
    val me = StubJobs.signIn("+99365100001", "Me")
    val post = StubJobs.stub.addPost(author, "hi")
    // This is exactly the amount sent below, so the send spends the whole balance.
    StubJobs.stub.superLikes.spendable[me.id] = 12
    runBlocking { koin<SuperLikeRepository>().sendSuperLike(SuperLikeSendRequest(false, post.id.toLong(), 12)) }
    // Collects every fragment, recursing into child fragment managers, so a nested sheet is found
    // too.
    fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }
    fun levelShown(profile: Intent): List<String> {
      val screen = AppOnStub.show(ProfileActivity::class.java, profile)
      screen.findViewById<View>(R.id.levelButton).performClick()
      assertTrue(Screen.until { Screen.shows("Level 2") })
      // single fails unless exactly one dialog fragment is found. The sheet is dismissed at once
      // after its texts are read, so it is gone before the next profile opens.
      val sheet = screen.supportFragmentManager.all().filterIsInstance<DialogFragment>().single()
      return Screen.texts().also { sheet.dismissNow() }
    }
    val app = RuntimeEnvironment.getApplication()
    val mine = levelShown(ProfileActivity.newIntent(app, null, null, null, isSelf = true))
    // My sheet lists 12 sent and 0 received, read from the SENT label onward.
    assertEquals(listOf("SENT", "12", "RECEIVED", "0"), mine.dropWhile { it != "SENT" }.take(4))
    val theirs = levelShown(ProfileActivity.newIntent(app, author.id, null, null))
    // The author's 12 XP come from the 12 received. Adding the 38 still needed puts level 3 at 50
    // XP.
    assertEquals(listOf("Author", "Level 2", "Level 2 · 38 XP to level 3", "12 XP"), theirs.take(4))
  }
}
