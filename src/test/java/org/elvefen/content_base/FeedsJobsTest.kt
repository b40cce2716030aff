package org.elvefen.content_base

import android.os.Looper
import backend.stub.BackendStub
import backend.stub.addPost
import backend.stub.postActions
import java.util.UUID
import org.elvefen.content_base.bottomsheet.more_actions.ContentActionsViewModel
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.posts.viewmodel.PostsViewModel
import org.elvefen.posts_v2.PostActivity
import org.elvefen.domain.model.ContentSource
import android.view.View
import android.view.WindowManager
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.domain.model.ContentItem
import org.thoughtcrime.securesms.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.whispersystems.signalservice.api.push.ACI

/** G3 and K3 on the post screen; G7, G9, G10, G11 through the ViewModels the more-actions sheet takes from Koin, against the stub. */
@RunWith(RobolectricTestRunner::class)
class FeedsJobsTest {
  companion object {
    lateinit var stub: BackendStub

    /** Started before the Application makes its Retrofit, which reads the base URL once. */
    @BeforeClass @JvmStatic fun start() { stub = BackendStub().apply { pointAppAtThis() } }
    @AfterClass @JvmStatic fun stop() = stub.close()

    fun idleUntil(done: () -> Boolean) {
      val end = System.currentTimeMillis() + 10_000
      while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
      }
    }
  }

  private fun signIn(phone: String): BackendStub.User {
    val (user, token) = stub.createUser(phone, "U$phone")
    SignalStore.account().aci = ACI(UUID.fromString(user.uuid))
    SignalStore.account().socialToken = token
    return user
  }

  private val koin get() = GlobalContext.get()
  private val actions by lazy { koin.get<ContentActionsViewModel>() }

  @Test
  fun G7_repost_then_undo_reaches_the_server() {
    val author = signIn("+99365100001")
    val id = stub.addPost(author, "p").id
    val me = signIn("+99365100002")
    actions.toggleRepost(id.toLong(), currentlySaved = false)
    idleUntil { stub.postActions.reposts.any { it.postId == id && it.userId == me.id } }
    actions.toggleRepost(id.toLong(), currentlySaved = true)
    idleUntil { stub.postActions.reposts.none { it.postId == id } }
  }

  @Test
  fun G9_author_edits_caption() {
    val post = stub.addPost(signIn("+99365100003"), "old")
    val vm = koin.get<PostsViewModel>()
    vm.updatePostDescription(post.id.toLong(), "new")
    idleUntil { vm.editedPost.value }
    assertEquals("new", post.description)
  }

  @Test
  fun G10_G11_deleting_or_hiding_takes_the_post_out_of_the_feeds() {
    val me = signIn("+99365100004")
    val mine = stub.addPost(me, "mine").id
    val other = stub.addPost(stub.createUser("+99365100005", "O").first, "other").id.toLong()
    val store = koin.get<ContentStateStore>()
    actions.delete(mine.toLong())
    assertTrue(store.isDeleted(mine.toLong()))
    idleUntil { stub.posts.none { it.id == mine } }
    actions.hide(other)
    assertTrue(store.isDeleted(other) && stub.posts.any { it.id == other.toString() })
  }

  /** The captions of the posts the screen's list holds (a post's caption is drawn, not a TextView). */
  private fun shown(activity: android.app.Activity) = flat(activity.findViewById<RecyclerView>(R.id.list).adapter!!)
    .filterIsInstance<PagingDataAdapter<*, *>>().flatMap { it.snapshot().items }.filterIsInstance<ContentItem>().map { it.post.description }
  private fun flat(a: RecyclerView.Adapter<*>): List<RecyclerView.Adapter<*>> = if (a is ConcatAdapter) a.adapters.flatMap(::flat) else listOf(a)

  @Test
  fun G3_K3_a_single_post_opens_with_its_caption_on_a_secure_screen() {
    val id = stub.addPost(signIn("+99365100006"), "a caption to find").id.toLong()
    signIn("+99365100007")
    ShadowChoreographer.setPaused(true)
    val intent = PostActivity.newIntent(RuntimeEnvironment.getApplication(), ContentSource.Single(id))
    val activity = Robolectric.buildActivity(PostActivity::class.java, intent).setup().get()
    val end = System.currentTimeMillis() + 10_000
    while (shown(activity).isEmpty() && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(5)
    }
    assertEquals(listOf("a caption to find"), shown(activity))
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
  }
}
