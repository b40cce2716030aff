package org.elvefen.content_base

import backend.stub.addPost
import backend.stub.postActions
import clientapi.posts.v1.PostMedia
import clientapi.posts.v1.PostMediaRendition
import clientapi.posts.v1.PostMediaType
import org.elvefen.reels.ReelsActivity
import backend.stub.targeting
import org.elvefen.request.models.Campaigns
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
import org.robolectric.RuntimeEnvironment
import org.elvefen.StubJobs
import org.elvefen.StubJobs.until
import org.elvefen.StubJobs.koin
import org.elvefen.StubJobs.signIn
import org.elvefen.StubJobs.stub
import org.elvefen.testing.AppOnStub.all
import org.elvefen.testing.AppOnStub.settle
import org.elvefen.testing.AppOnStub.show
import android.view.MotionEvent
import org.elvefen.media.view.components.TargetButton
import org.elvefen.reels.view.components.ReelsItemView
import org.robolectric.Shadows.shadowOf
import org.thoughtcrime.securesms.Screen
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.recipients.RecipientId
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.thoughtcrime.securesms.keyvalue.SignalStore

/** G3 and K3 on the post screen; G4 reels; G12 ads and G13 a chat from an ad on the reels screen; G7, G9, G10, G11 through the ViewModels the more-actions sheet takes from Koin, against the stub. */
@RunWith(RobolectricTestRunner::class)
class FeedsJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = StubJobs.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  private val actions by lazy { koin<ContentActionsViewModel>() }

  @Test
  fun G7_repost_then_undo_reaches_the_server() {
    val author = signIn("+99365100001", "U")
    val id = stub.addPost(author, "p").id
    val me = signIn("+99365100002", "U")
    actions.toggleRepost(id.toLong(), currentlySaved = false)
    until { stub.postActions.reposts.any { it.postId == id && it.userId == me.id } }
    actions.toggleRepost(id.toLong(), currentlySaved = true)
    until { stub.postActions.reposts.none { it.postId == id } }
  }

  @Test
  fun G9_author_edits_caption() {
    val post = stub.addPost(signIn("+99365100003", "U"), "old")
    val vm = koin<PostsViewModel>()
    vm.updatePostDescription(post.id.toLong(), "new")
    until { vm.editedPost.value }
    assertEquals("new", post.description)
  }

  @Test
  fun G10_G11_deleting_or_hiding_takes_the_post_out_of_the_feeds() {
    val me = signIn("+99365100004", "U")
    val mine = stub.addPost(me, "mine").id
    val other = stub.addPost(stub.createUser("+99365100005", "O").first, "other").id.toLong()
    val store = koin<ContentStateStore>()
    actions.delete(mine.toLong())
    assertTrue(store.isDeleted(mine.toLong()))
    until { stub.posts.none { it.id == mine } }
    actions.hide(other)
    assertTrue(store.isDeleted(other) && stub.posts.any { it.id == other.toString() })
  }

  @Test
  fun G12_G13_a_reels_ad_reports_its_impression_and_its_button_reports_the_click_and_opens_the_chat() {
    val author = signIn("+99365100008", "U")
    repeat(3) { stub.addPost(author, "video $it").medias += media(PostMediaType.POST_MEDIA_TYPE_VIDEO) }
    val advertiser = signIn("+99365100012", "U")
    val ad = stub.addPost(advertiser, "two photos").apply { repeat(2) { medias += media(PostMediaType.POST_MEDIA_TYPE_IMAGE) } }
    val campaign = stub.nextId().toLong()
    stub.targeting.postOf[campaign] = ad.id
    stub.targeting.campaigns += advertiser.id to Campaigns(campaign, type = 3, url = advertiser.uuid, status = 6)
    val me = signIn("+99365100009", "U")
    SignalStore.account().isRegistered = true
    val activity = opened(ReelsActivity::class.java, ReelsActivity.newIntent(RuntimeEnvironment.getApplication()))
    activity.findViewById<RecyclerView>(R.id.list).smoothScrollToPosition(3)
    settle()
    val item = activity.window.decorView.all(ReelsItemView::class.java).single()
    assertEquals("two photos", shown(activity)[3])
    // The ad's button slides in after a while; a tap on it is a tap on the view where the button is drawn.
    val button = ReelsItemView::class.java.getDeclaredField("targetButton").apply { isAccessible = true }.get(item) as TargetButton
    fun at(y: Int, action: Int) = MotionEvent.obtain(0, 0, action, item.width / 2f, y.toFloat(), 0)
    assertTrue(Screen.until { (0 until item.height).any { button.isPressed(at(it, MotionEvent.ACTION_DOWN)) } })
    // Swiping to the second photo ends the first one's time on screen.
    item.all(RecyclerView::class.java).single().smoothScrollToPosition(1)
    settle()
    val y = (0 until item.height).first { button.isPressed(at(it, MotionEvent.ACTION_DOWN)) }
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { item.dispatchTouchEvent(at(y, it)) }
    until { stub.targeting.interactions.containsAll(listOf(Triple("impression", campaign, me.id), Triple("click", campaign, me.id))) }
    val chat = StubJobs.await { shadowOf(activity).nextStartedActivity }.getParcelableExtra<RecipientId>("recipient_id")!!
    assertEquals(advertiser.phone, Recipient.resolved(chat).e164.orElse(null))
  }

  private fun media(type: PostMediaType) = PostMedia(type, 0, 720, 1280, "9:16", "${stub.baseUrl}/storage/none",
    listOf(PostMediaRendition("original", "${stub.baseUrl}/storage/none")), okio.ByteString.EMPTY)

  /** Starts the screen and waits until its list shows something. */
  private fun opened(type: Class<out android.app.Activity>, intent: android.content.Intent) = show(type, intent).also { until { shown(it).isNotEmpty() } }

  @Test
  fun G4_reels_show_others_videos_only() {
    val author = signIn("+99365100010", "U")
    stub.addPost(author, "a photo")
    stub.addPost(author, "a video").medias += media(PostMediaType.POST_MEDIA_TYPE_VIDEO)
    signIn("+99365100011", "U")
    val activity = opened(ReelsActivity::class.java, ReelsActivity.newIntent(RuntimeEnvironment.getApplication()))
    assertTrue(shown(activity).let { "a video" in it && "a photo" !in it })
  }

  /** The captions of the posts the screen's list holds (a post's caption is drawn, not a TextView). */
  private fun shown(activity: android.app.Activity) = flat(activity.findViewById<RecyclerView>(R.id.list).adapter!!)
    .filterIsInstance<PagingDataAdapter<*, *>>().flatMap { it.snapshot().items }.filterIsInstance<ContentItem>().map { it.post.description }
  private fun flat(a: RecyclerView.Adapter<*>): List<RecyclerView.Adapter<*>> = if (a is ConcatAdapter) a.adapters.flatMap(::flat) else listOf(a)

  @Test
  fun G3_K3_a_single_post_opens_with_its_caption_on_a_secure_screen() {
    val id = stub.addPost(signIn("+99365100006", "U"), "a caption to find").id.toLong()
    signIn("+99365100007", "U")
    val intent = PostActivity.newIntent(RuntimeEnvironment.getApplication(), ContentSource.Single(id))
    val activity = opened(PostActivity::class.java, intent)
    assertEquals(listOf("a caption to find"), shown(activity))
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
  }
}
