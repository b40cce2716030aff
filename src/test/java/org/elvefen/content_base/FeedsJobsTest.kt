/*
 * Robolectric tests that put users, posts and an ad campaign into the backend stub, then check
 * what the reels and single-post screens show and what they report back to the stub. The stub
 * starts once for the class and is closed after the last test, so posts from one test stay visible
 * in later ones, and each test signs in phone numbers no other test uses. In each test the viewer
 * signs in last, right before its screen or view model is used, so the stub's records are checked
 * against that user's id. `opened` starts a screen and waits for its list, `shown` reads the
 * captions out of the list's paging snapshots, and `swipeUp` moves the list with raw touch events.
 */
package org.elvefen.content_base

import backend.stub.addPost
import clientapi.posts.v1.PostMedia
import clientapi.posts.v1.PostMediaRendition
import clientapi.posts.v1.PostMediaType
import org.elvefen.reels.ReelsActivity
import org.elvefen.reels.view_model.ReelsViewModel
import androidx.lifecycle.SavedStateHandle
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.TargetAction
import org.elvefen.domain.model.TargetAd
import backend.stub.targeting
import org.elvefen.request.models.Campaigns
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
import android.graphics.Color
import android.graphics.Typeface
import android.util.LruCache
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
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

/** G3 and K3 on the post screen; G4 reels; G12 ads and G13 a chat from an ad on the reels screen, against the stub. */
@RunWith(RobolectricTestRunner::class)
class FeedsJobsTest {
  /**
   * One stub for all tests in the class; nothing clears it between tests.
   */
  companion object {
    @BeforeClass @JvmStatic fun start() = StubJobs.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  @Test
  fun G12_G13_a_reels_ad_reports_its_impression_and_its_button_reports_the_click_and_opens_the_chat() {
    // The author's three one-video posts are added before the ad, and the wait below expects the
    // ad's caption at list index 3, after those three.
    val author = signIn("+99365100008", "U")
    repeat(3) { stub.addPost(author, "video $it").medias += media(PostMediaType.POST_MEDIA_TYPE_VIDEO) }
    val advertiser = signIn("+99365100012", "U")
    // Two image medias give the ad's inner photo list a second page, which the smooth scroll
    // further down moves to.
    val ad = stub.addPost(advertiser, "two photos").apply { repeat(2) { medias += media(PostMediaType.POST_MEDIA_TYPE_IMAGE) } }
    // The campaign id comes from the stub's id counter, and `postOf` links that id to the ad post.
    val campaign = stub.nextId().toLong()
    stub.targeting.postOf[campaign] = ad.id
    // The campaign is stored under the advertiser with the advertiser's uuid as its url, and the
    // last assertion expects the opened chat to belong to that advertiser.
    stub.targeting.campaigns += advertiser.id to Campaigns(campaign, type = 3, url = advertiser.uuid, status = 6)
    val me = signIn("+99365100009", "U")
    SignalStore.account().isRegistered = true
    val activity = opened(ReelsActivity::class.java, ReelsActivity.newIntent(RuntimeEnvironment.getApplication()))
    // Waits until the fourth loaded caption is the ad's, so position 3 exists before the swipe.
    until { shown(activity).getOrNull(3) == "two photos" }
    val list = activity.findViewById<RecyclerView>(R.id.list)
    // Three pages of drag move from position 0 to position 3, the ad. `settle` lets layout finish,
    // because `findViewHolderForAdapterPosition` returns null for an unbound position and the `!!`
    // would throw.
    swipeUp(list, pages = 3)
    settle()
    val item = list.findViewHolderForAdapterPosition(3)!!.itemView as ReelsItemView
    // The ad's button slides in after a while; a tap on it is a tap on the view where the button is drawn.
    val button = ReelsItemView::class.java.getDeclaredField("targetButton").apply { isAccessible = true }.get(item) as TargetButton
    // Builds an event at the item's horizontal centre and row `y`. Down and event times are both
    // 0.
    fun at(y: Int, action: Int) = MotionEvent.obtain(0, 0, action, item.width / 2f, y.toFloat(), 0)
    // Tries every row from 0 to height - 1 until the button reports one as pressed, so this
    // returns true only once the button covers some row of the item.
    assertTrue(Screen.until { (0 until item.height).any { button.isPressed(at(it, MotionEvent.ACTION_DOWN)) } })
    // Swiping to the second photo ends the first one's time on screen.
    item.all(RecyclerView::class.java).single().smoothScrollToPosition(1)
    settle()
    // After the swipe to the second photo, takes the topmost row the button covers again.
    val y = (0 until item.height).first { button.isPressed(at(it, MotionEvent.ACTION_DOWN)) }
    // Down and then up are sent to the item, not the button, so the tap goes through the item's
    // own touch handling.
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { item.dispatchTouchEvent(at(y, it)) }
    // Both records must carry this campaign and the viewer's id. The impression and the click may
    // arrive in either order.
    until { stub.targeting.interactions.containsAll(listOf(Triple("impression", campaign, me.id), Triple("click", campaign, me.id))) }
    // The `!!` fails if the started activity has no `recipient_id` extra.
    val chat = StubJobs.await { shadowOf(activity).nextStartedActivity }.getParcelableExtra<RecipientId>("recipient_id")!!
    assertEquals(advertiser.phone, Recipient.resolved(chat).e164.orElse(null))
  }

  @Test
  fun G12_short_playback_ticks_of_an_ad_add_up_to_its_impression() {
    val me = signIn("+99365100013", "U")
    val campaign = stub.nextId().toLong()
    // The ad post is built locally and never added to the stub. Only the campaign id, passed as a
    // string, links it to the record the stub keeps.
    val ad = Post(1, target = TargetAd(campaign.toString(), "ticks-$campaign", TargetAction.SEND_MESSAGE))
    // The view model gets an empty saved state and its other dependencies from koin.
    val reels = ReelsViewModel(SavedStateHandle(), koin())
    // Three ticks of 1.5 s: each is under the reels threshold of 3 s, together they pass it.
    repeat(3) { reels.onPlaybackDelta(ad, 1_500, null) }
    // The impression is recorded under the campaign and the signed-in user `me`.
    until { Triple("impression", campaign, me.id) in stub.targeting.interactions }
  }

  @Test
  fun G12_an_ad_button_cleared_mid_slide_stays_reset() {
    // A decor view of a real, set-up activity gives the button something to animate against.
    val view = Robolectric.buildActivity(android.app.Activity::class.java).setup().get().window.decorView
    var frames = 0
    val button = TargetButton()
    // The callback runs once per frame, and on the third one the button is cleared while its slide
    // is still running.
    button.configure(20, Typeface.DEFAULT, 4, 4, 0f, null, 0) { if (++frames == 3) button.clear(view) } // rebound mid-slide
    button.setText("Go"); button.layout(300, 500)
    // Key -1 is the same key the colour cache gets below, so a reveal would find colours for it.
    button.scheduleShow(view, -1L, null)
    @Suppress("UNCHECKED_CAST") // the post's colours become known meanwhile, so a reveal would take them
    (TargetButton::class.java.getDeclaredField("colorCache").apply { isAccessible = true }.get(null) as LruCache<Long, Pair<Int, Int>>).put(-1L, Color.RED to Color.WHITE)
    // Runs the main looper past the show delay plus 3 s, so the delayed show and its slide frames
    // all run.
    ShadowLooper.idleMainLooper(TargetButton.SHOW_DELAY + 3000, TimeUnit.MILLISECONDS)
    // A cleared button must keep its transparent background even though colours for its key are
    // now cached.
    assertEquals(Color.TRANSPARENT, TargetButton::class.java.getDeclaredField("bgColor").apply { isAccessible = true }.get(button))
  }

  /** A finger drags [list] up by [pages] screens and lets go still, so it stops there with no fling or snap to animate. */
  private fun swipeUp(list: RecyclerView, pages: Int) {
    // RecyclerView takes the touch slop off the move that starts a drag. With a height of 1000 and
    // a slop of 8, the finger goes from 999 to 990 (a 9 px move, of which 1 px scrolls) and then
    // to -2009 (2999 px), so the list moves exactly 3000 px for 3 pages.
    val slop = android.view.ViewConfiguration.get(list.context).scaledTouchSlop
    var time = android.os.SystemClock.uptimeMillis()
    // Each event comes 500 ms after the previous one, which keeps the release velocity near zero.
    fun touch(action: Int, y: Int) { list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, list.width / 2f, y.toFloat(), 0)); time += 500 }
    val from = list.height - 1
    touch(MotionEvent.ACTION_DOWN, from)
    touch(MotionEvent.ACTION_MOVE, from - slop - 1)
    touch(MotionEvent.ACTION_MOVE, from - slop - list.height * pages)
    touch(MotionEvent.ACTION_UP, from - slop - list.height * pages)
  }

  /**
   * Portrait 720×1280 media whose url and single "original" rendition point at the same stub
   * storage url.
   */
  private fun media(type: PostMediaType) = PostMedia(type, 0, 720, 1280, "9:16", "${stub.baseUrl}/storage/none",
    listOf(PostMediaRendition("original", "${stub.baseUrl}/storage/none")), okio.ByteString.EMPTY)

  /** Starts the screen and waits until its list shows something. */
  private fun opened(type: Class<out android.app.Activity>, intent: android.content.Intent) = show(type, intent).also { until { shown(it).isNotEmpty() } }

  /**
   * The author posts one photo (no media) and one video. A different user views the reels, and the
   * list must hold the video and not the photo.
   */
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
  /**
   * Unwraps nested ConcatAdapters recursively into their leaf adapters. `shown` keeps only the
   * paging adapters and only ContentItem entries of their loaded snapshots.
   */
  private fun flat(a: RecyclerView.Adapter<*>): List<RecyclerView.Adapter<*>> = if (a is ConcatAdapter) a.adapters.flatMap(::flat) else listOf(a)

  /**
   * The post belongs to one user and is opened by another, as a single post by id.
   */
  @Test
  fun G3_K3_a_single_post_opens_with_its_caption_on_a_secure_screen() {
    val id = stub.addPost(signIn("+99365100006", "U"), "a caption to find").id.toLong()
    signIn("+99365100007", "U")
    val intent = PostActivity.newIntent(RuntimeEnvironment.getApplication(), ContentSource.Single(id))
    val activity = opened(PostActivity::class.java, intent)
    assertEquals(listOf("a caption to find"), shown(activity))
    // The infix `and` binds tighter than `!=`, so this tests the FLAG_SECURE bit of the window
    // flags.
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
  }
}
