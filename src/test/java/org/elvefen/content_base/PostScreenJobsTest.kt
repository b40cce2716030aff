/*
 * Robolectric tests that open a post, or the home feed, and drive its PostItemView and its More
 * sheet by touches and clicks, then check the stub's records (reactions, collections, reposts,
 * shares, posts, campaigns) or the device's clipboard and gallery. `photoPost` stores a real JPEG
 * in the stub so the image can load. `itemOf` finds a post's view by reading its private `post`
 * field, `moreSheet` taps the more icon and returns the newest dialog, and `row` picks a sheet row
 * by its label. The stub is started once through AppOnStub and shared by every test in the class.
 */
package org.elvefen.content_base

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import backend.stub.BackendStub
import backend.stub.StoredPost
import backend.stub.SuperLikeStore
import backend.stub.addPost
import backend.stub.openSlot
import backend.stub.payments
import backend.stub.postActions
import backend.stub.shares
import backend.stub.storage
import backend.stub.superLikes
import backend.stub.targeting
import clientapi.posts.v1.PostMedia
import clientapi.posts.v1.PostMediaRendition
import clientapi.posts.v1.PostMediaType
import clientapi.subscriptions.v1.SubscriptionType
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import okio.ByteString
import org.elvefen.StubJobs.koin
import org.elvefen.content_base.view_model.ContentFeedViewModel
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.ContentSource
import org.elvefen.domain.model.Post
import org.elvefen.media.view.components.ViewClickableIcon
import org.elvefen.posts_v2.PostActivity
import org.elvefen.posts_v2.PostFragment
import org.elvefen.posts_v2.view.components.PostItemView
import org.elvefen.reactions.picker.ReactionPickerOverlay
import org.elvefen.request.models.CreateAudience
import org.elvefen.targeting.data.SelectedAudience
import org.elvefen.targeting.data.TargetDetails
import org.elvefen.targeting.view.TargetingActivity
import org.elvefen.targeting.viewModel.NewAudienceFragmentViewModel
import org.elvefen.targeting.viewModel.SelectAudienceFragmentViewModel
import org.elvefen.targeting.viewModel.TargetingFragmentViewModel
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.all
import org.elvefen.testing.AppOnStub.stub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.thoughtcrime.securesms.MainActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.Screen
import org.thoughtcrime.securesms.keyvalue.SignalStore

/** G5 through a post's reaction picker; G6 to G11, K1 and T1's entry through its More sheet, on the post screen or the home feed, and T1's status there after a reload. */
@RunWith(RobolectricTestRunner::class)
class PostScreenJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  private val app = RuntimeEnvironment.getApplication()

  /** A photo post of [author], its picture in the stand-in's storage, named as the stand-in names an upload. */
  private fun photoPost(author: BackendStub.User): StoredPost = stub.addPost(author, "a photo").apply {
    val url = stub.openSlot("posts/$id")
    // `getValue` throws if no entry exists under that key, so this relies on `openSlot` above
    // having made one. The JPEG bytes go into that entry.
    Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stub.storage.files.getValue("posts/$id"))
    medias += PostMedia(PostMediaType.POST_MEDIA_TYPE_IMAGE, 0, 200, 100, "2:1", url, listOf(PostMediaRendition("large", url)), ByteString.EMPTY)
  }

  @Suppress("UNCHECKED_CAST")
  private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

  private fun postScreen(post: StoredPost) = AppOnStub.show(PostActivity::class.java, PostActivity.newIntent(app, ContentSource.Single(post.id.toLong())))

  /** The drawn item of [post] on [screen], once its list shows it. */
  private fun itemOf(screen: Activity, post: StoredPost): PostItemView {
    // Searches the whole view tree for the item whose bound post has this id, converted to Long to
    // match the domain model.
    fun find() = screen.window.decorView.all(PostItemView::class.java).firstOrNull { it.field<Post?>("post")?.id == post.id.toLong() }
    // Fails the test if the item never appears within Screen.until's wait.
    assertTrue(Screen.until { find() != null })
    return find()!!
  }

  /** The posts the lists of [screen] hold. */
  private fun listed(screen: Activity): List<Long> {
    // Same unwrapping as in FeedsJobsTest, applied here to every RecyclerView on the screen. The
    // result is post ids rather than captions.
    fun flat(a: RecyclerView.Adapter<*>): List<RecyclerView.Adapter<*>> = if (a is ConcatAdapter) a.adapters.flatMap(::flat) else listOf(a)
    return screen.window.decorView.all(RecyclerView::class.java).mapNotNull { it.adapter }.flatMap(::flat)
      .filterIsInstance<PagingDataAdapter<*, *>>().flatMap { it.snapshot().items }.filterIsInstance<ContentItem>().map { it.post.id }
  }

  /** A finger's tap at ([x], [y]) of [view]. */
  private fun tap(view: View, x: Float, y: Float) {
    // Down and up share one timestamp. `settle` afterwards lets whatever the tap started run.
    val time = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { view.dispatchTouchEvent(MotionEvent.obtain(time, time, it, x, y, 0)) }
    AppOnStub.settle()
  }

  /**
   * The icon's bounds are used as coordinates inside the item, because the tap is sent to the item
   * itself, at the exact centre of those bounds.
   */
  private fun tapIcon(item: PostItemView, icon: String) = Rect().also { item.field<ViewClickableIcon>(icon).copyBounds(it) }.let { tap(item, it.exactCenterX(), it.exactCenterY()) }

  /** Taps the more icon of [post] on [screen] and gives the sheet it opened. */
  private fun moreSheet(screen: Activity, post: StoredPost): View {
    tapIcon(itemOf(screen, post), "moreIcon")
    // Takes the newest dialog as the sheet. The `!!` fails if that dialog has no window.
    return ShadowDialog.getLatestDialog().window!!.decorView
  }

  /**
   * `single` fails on zero or several matching labels. The label's parent is returned as the
   * clickable row.
   */
  private fun View.row(label: Int): View = all(TextView::class.java).single { it.text == context.getString(label) }.parent as View

  private fun premium(user: BackendStub.User) {
    // Premium that expires one hour from now, so it stays active for the whole test.
    stub.payments.memberships[user.id] = ConcurrentHashMap(mapOf(SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM to Instant.now().plusSeconds(3600)))
  }

  @Test
  fun G5_a_reaction_picked_on_the_post_reaches_the_server_and_shows() {
    val post = photoPost(AppOnStub.user("Author"))
    val me = AppOnStub.signIn("Me")
    stub.superLikes.transactions += SuperLikeStore.Tx(stub.nextId().toLong(), me.id, "receive", "in", 200, null, null) // level 4
    val screen = postScreen(post)
    // Reads the backing field of the fragment's `by lazy`-style `viewModel` delegate to reach the
    // same view model instance the fragment uses.
    val feed = screen.supportFragmentManager.fragments.filterIsInstance<PostFragment>().single().field<Lazy<ContentFeedViewModel>>("viewModel\$delegate").value
    // The like tap happens only after this view model reports custom reactions as usable.
    assertTrue(Screen.until { feed.canUseCustomReactions() })
    val item = itemOf(screen, post)
    tapIcon(item, "likeIcon")
    // `single` requires exactly one picker overlay in the tree.
    val picker = screen.window.decorView.all(ReactionPickerOverlay::class.java).single()
    // Robolectric draws no frame; the picker lays its panel out when it draws, as on a device's first frame.
    picker.draw(Canvas(Bitmap.createBitmap(picker.width, picker.height, Bitmap.Config.ARGB_8888)))
    // Picks the cell whose reaction key is "laugh" and taps its centre in the picker's own
    // coordinates.
    val laugh = picker.field<List<ReactionPickerOverlay.Cell>>("cells").single { it.reaction.key == "laugh" }
    tap(picker, laugh.centerX, laugh.centerY)
    // The stub keeps reactions per post, then per user, as a reaction key.
    assertTrue(Screen.until { stub.postActions.reactions[post.id]?.get(me.id) == "laugh" })
    // After the pick, the post's like icon must show as checked.
    assertTrue(item.field<ViewClickableIcon>("likeIcon").isChecked())
  }

  @Test
  fun G6_save_in_the_more_sheet_puts_the_post_in_my_collection() {
    val post = photoPost(AppOnStub.user("Author"))
    val me = AppOnStub.signIn("Me")
    moreSheet(postScreen(post), post).findViewById<View>(R.id.save).performClick()
    // Collections are kept per user. `orEmpty` covers a user with no collection yet.
    assertTrue(Screen.until { stub.postActions.collections[me.id].orEmpty().contains(post.id) })
  }

  @Test
  fun G7_repost_in_the_more_sheet_reaches_the_server() {
    val post = photoPost(AppOnStub.user("Author"))
    val me = AppOnStub.signIn("Me")
    moreSheet(postScreen(post), post).findViewById<View>(R.id.repost).performClick()
    assertTrue(Screen.until { stub.postActions.reposts.any { it.postId == post.id && it.userId == me.id } })
  }

  @Test
  fun G8_copy_link_puts_the_posts_share_link_on_the_clipboard() {
    val post = photoPost(AppOnStub.user("Author"))
    AppOnStub.signIn("Me")
    // The link's last segment after "/s/" is looked up as a share id in the stub, and that share
    // must point at this post.
    moreSheet(postScreen(post), post).row(R.string.fallback_menu_item_copy_link).performClick()
    val clipboard = app.getSystemService(ClipboardManager::class.java)
    assertTrue(Screen.until { clipboard.primaryClip != null })
    val link = clipboard.primaryClip!!.getItemAt(0).text.toString()
    assertEquals(post.id, stub.shares.byId.getValue(link.substringAfterLast("/s/")).postId)
  }

  @Test
  fun G9_the_author_edits_the_caption_from_the_more_sheet() {
    // The author is given premium before opening their own post.
    val me = AppOnStub.signIn("Me").also(::premium)
    val post = photoPost(me)
    moreSheet(postScreen(post), post).row(R.string.edit).performClick()
    // Lets the edit dialog open, so the latest dialog below is the editor and not the More sheet.
    AppOnStub.settle()
    val edit = ShadowDialog.getLatestDialog().window!!.decorView
    edit.findViewById<EditText>(R.id.description_edit_text).setText("new")
    edit.findViewById<View>(R.id.edit_post).performClick()
    // Polls the stored post object itself, which the stub updates when the edit arrives.
    assertTrue(Screen.until { post.description == "new" })
  }

  @Test
  fun G10_deleting_my_post_from_the_home_feed_takes_it_off_the_server_and_the_feed() {
    val me = AppOnStub.signIn("Me")
    // The account is marked registered before MainActivity is shown.
    SignalStore.account().isRegistered = true
    val post = photoPost(me)
    val main = AppOnStub.show(MainActivity::class.java, Intent(app, MainActivity::class.java))
    main.findViewById<View>(R.id.main_tab_home).performClick()
    moreSheet(main, post).row(R.string.ReviewCard__delete).performClick()
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Both must hold: the stub no longer has the post, and no list on the main screen holds its
    // id.
    assertTrue(Screen.until { stub.posts.none { it.id == post.id } && post.id.toLong() !in listed(main) })
  }

  @Test
  fun G11_hiding_a_post_takes_it_off_the_screen_only() {
    val post = photoPost(AppOnStub.user("Author"))
    AppOnStub.signIn("Me")
    val screen = postScreen(post)
    moreSheet(screen, post).row(R.string.hide_snackbar).performClick()
    // The stub check runs once, after the post has left the screen's lists. The post must still
    // exist on the server.
    assertTrue(Screen.until { post.id.toLong() !in listed(screen) } && stub.posts.any { it.id == post.id })
  }

  @Test
  fun T1_promote_in_the_more_sheet_opens_the_campaign_screen_for_my_post_and_the_reloaded_post_shows_its_campaigns_status() {
    val me = AppOnStub.signIn("Me")
    val post = photoPost(me)
    val screen = postScreen(post)
    moreSheet(screen, post).row(R.string.target_view).performClick()
    val started = shadowOf(screen).nextStartedActivity
    // Compares the started activity's class and its `postId` extra together. A missing extra reads
    // as 0.
    assertEquals(TargetingActivity::class.java.name to post.id.toLong(), started.component!!.className to started.getLongExtra("postId", 0))

    // Promoted there as TargetingJobsTest's T1 goes, then approved by moderation (nothing in the stand-in moderates):
    // the reopened post's sheet shows its campaign awaiting payment instead of Promote.
    koin<NewAudienceFragmentViewModel>().createAudience(CreateAudience("Ashgabat", setOf("TM"), mapOf("TM" to setOf("AH"))))
    assertTrue(Screen.until { stub.targeting.audiences.values.any { it.userId == me.id } })
    // `single` fails if the user has more than one audience.
    val audience = stub.targeting.audiences.values.single { it.userId == me.id }
    // These details and the chosen audience are set on the view models koin hands out before the
    // targeting screen is shown with the started intent.
    koin<TargetingFragmentViewModel>().setTargetingDetails(TargetDetails(1, post.id.toLong(), "", ""))
    koin<SelectAudienceFragmentViewModel>().saveSelectedAudience(SelectedAudience(audience.id, audience.title))
    val targeting = AppOnStub.show(TargetingActivity::class.java, started)
    (targeting.supportFragmentManager.findFragmentById(R.id.fragment_view) as NavHostFragment).navController.navigate(R.id.budget_fragment)
    // Two rounds of settling and tapping create, after which the screen must finish.
    repeat(2) { AppOnStub.settle(); targeting.findViewById<View>(R.id.create_button).performClick() }
    assertTrue(Screen.until { targeting.isFinishing })
    // Finds the campaign that `postOf` links to this post. An index of -1 would throw on the next
    // line.
    val i = stub.targeting.campaigns.indexOfFirst { stub.targeting.postOf[it.second.id] == post.id }
    // Replaces that campaign with a copy whose status is 3, keeping its owner.
    stub.targeting.campaigns[i] = stub.targeting.campaigns[i].let { (owner, c) -> owner to c.copy(status = 3) }
    // A freshly opened post screen must show a disabled `status_unpaid` row in its sheet.
    assertFalse(moreSheet(postScreen(post), post).row(R.string.status_unpaid).isEnabled)
  }

  @Test
  fun K1_download_in_the_more_sheet_saves_the_photo_to_the_gallery() {
    val post = photoPost(AppOnStub.user("Author"))
    AppOnStub.signIn("Me")
    moreSheet(postScreen(post), post).findViewById<View>(R.id.download).performClick()
    // The shadow content resolver records every insert and update made through it.
    val gallery = shadowOf(app.contentResolver)
    // Saved under the post's name, then its bytes written and the entry published (no longer pending).
    assertTrue(Screen.until(20_000) {
      // The insert and the update are matched separately. The insert needs a display name starting
      // with the post's prefix, and the update needs IS_PENDING set to 0 with a size above 0.
      gallery.insertStatements.any { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)?.startsWith("post_${post.id}_1_photo") == true } &&
        gallery.updateStatements.any { it.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0 && (it.contentValues.getAsLong(MediaStore.MediaColumns.SIZE) ?: 0) > 0 }
    })
  }
}
