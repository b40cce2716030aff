package org.elvefen.comments

import backend.stub.BackendStub
import backend.stub.addPost
import backend.stub.commentStore
import org.elvefen.comments.v2.adapter.BaseCommentViewItem
import org.elvefen.comments.viewmodel.CommentsViewModel
import org.elvefen.content_base.FeedsJobsTest.Companion.idleUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.thoughtcrime.securesms.keyvalue.SignalStore

/** H1 (as the sheet's ViewModel writes) and H2 (the post's author deletes it), through Koin's CommentsViewModel and the stub. */
@RunWith(RobolectricTestRunner::class)
class CommentsJobsTest {
  companion object {
    lateinit var stub: BackendStub
    @BeforeClass @JvmStatic fun start() { stub = BackendStub().apply { pointAppAtThis() } }
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  private fun vmAs(token: String, postId: String) = run {
    SignalStore.account().socialToken = token
    GlobalContext.get().get<CommentsViewModel>().also { vm ->
      vm.postId = postId.toLong()
      idleUntil { vm.myProfile.value != null }
    }
  }

  @Test
  fun H1_H2_a_written_comment_shows_and_the_posts_author_deletes_it() {
    val (author, authorToken) = stub.createUser("+99365200001", "Author")
    val postId = stub.addPost(author, "p").id
    val (me, myToken) = stub.createUser("+99365200002", "Me")
    val mine = vmAs(myToken, postId)
    var shown: BaseCommentViewItem? = null
    mine.addComment("nice", type = 1) { shown = it }
    idleUntil { shown != null }
    assertEquals("nice" to me.id, shown!!.comment!!.content to stub.commentStore.comments.single().authorId)

    val theirs = vmAs(authorToken, postId)
    theirs.getComments()
    idleUntil { theirs.commentCount.value == 1 }
    var deleted: String? = null
    theirs.deleteComment(shown!!.comment!!.id) { deleted = it }
    idleUntil { deleted != null }
    assertEquals(0, theirs.commentCount.value)
    assertEquals(0, stub.commentStore.comments.size)
  }
}
