package org.elvefen.user_level

import backend.stub.addPost
import backend.stub.superLikes
import kotlinx.coroutines.runBlocking
import org.elvefen.StubJobs
import org.elvefen.StubJobs.content
import org.elvefen.StubJobs.koin
import org.elvefen.domain.repository.SuperLikeRepository
import org.elvefen.request.models.SuperLikeSendRequest
import org.elvefen.user_level.view_model.OtherUserLevelViewModel
import org.elvefen.user_level.view_model.UserLevelViewModel
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** S1, S2 through the view models from Koin against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class UserLevelJobsTest {
  companion object {
    @JvmStatic @BeforeClass fun start() = StubJobs.start()
    @JvmStatic @AfterClass fun stop() = StubJobs.stub.close()
  }

  @Test
  fun S1_S2_levels_grow_with_super_likes_sent_and_received() {
    val author = StubJobs.stub.createUser("+99365100002", "Author").first
    val me = StubJobs.signIn("+99365100001", "Me")
    val post = StubJobs.stub.addPost(author, "hi")
    StubJobs.stub.superLikes.spendable[me.id] = 12
    runBlocking { koin<SuperLikeRepository>().sendSuperLike(SuperLikeSendRequest(false, post.id.toLong(), 12)) }

    val mine = koin<UserLevelViewModel>().content()
    assertEquals(listOf(2, 12, 0), listOf(mine.progress.level, mine.progress.sent, mine.progress.received))
    val theirs = koin<OtherUserLevelViewModel>(author.id.toString()).content()
    assertEquals(listOf(2, 0, 12), listOf(theirs.viewed.level, theirs.viewed.sent, theirs.viewed.received))
    assertEquals(2, theirs.me.level)
    assertFalse(theirs.premiumActive)
  }
}
