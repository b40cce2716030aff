/*
 * Robolectric tests that start the app against BackendStub once for the class and seed a photo
 * story in the stub. Each test then opens StoriesViewerActivity and taps its page with synthetic
 * touch events. They check the outcome: BuyPremiumActivity started with no download, a gallery row
 * inserted through the content resolver, or the story removed from the stub. Each test signs in
 * its own user, and photoStory must run before the viewer opens, because the viewer loads its
 * stories from the stub.
 */
package org.elvefen.stories_v2

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import backend.stub.BackendStub
import backend.stub.StoredSegment
import backend.stub.openSlot
import backend.stub.storage
import backend.stub.stories
import clientapi.stories.v1.InitMediaUploadRequest
import clientapi.stories.v1.PublishStoryRequest
import clientapi.stories.v1.StoryKind
import clientapi.stories.v1.StorySettings
import java.time.Instant
import org.elvefen.StubJobs.await
import org.elvefen.billing.view.activities.BuyPremiumActivity
import org.elvefen.download.events.ContentDownloadProgressEvent
import org.elvefen.media.view.components.ViewClickableIcon
import org.elvefen.stories_v2.view.StorySegmentItemView
import org.elvefen.testing.AppOnStub
import org.elvefen.testing.AppOnStub.all
import org.elvefen.testing.AppOnStub.settle
import org.elvefen.testing.AppOnStub.stub
import org.greenrobot.eventbus.EventBus
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.Screen

/** J7: saving a story from the viewer's menu: another's story needs Premium; my own lands in the gallery. J8: deleting my story from the viewer's footer. */
@RunWith(RobolectricTestRunner::class)
class StorySaveJobsTest {
  /**
   * The app and stub start once before all tests in this class, and the stub closes after the last
   * one.
   */
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  private val app = RuntimeEnvironment.getApplication()

  /** A photo story of [author] that viewers may save, its picture in the stand-in's storage. */
  private fun photoStory(author: BackendStub.User): StoredSegment {
    // The media id comes from the stub's id counter, and its file lives under the key
    // "stories/<id>".
    val media = stub.nextId().toString()
    // The slot must be opened first so that the `files.getValue` lookup below finds an entry to
    // write into.
    stub.openSlot("stories/$media")
    // A 64×64 ARGB bitmap encoded as JPEG at quality 90 serves as the picture.
    Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stub.storage.files.getValue("stories/$media"))
    // Registers the media as a photo upload owned by `author`.
    stub.stories.media[media] = author.id to InitMediaUploadRequest(kind = StoryKind.STORY_KIND_PHOTO)
    // allow_download = true, so saving is allowed by the story's settings; in J7 only the missing
    // Premium blocks it.
    val request = PublishStoryRequest(kind = StoryKind.STORY_KIND_PHOTO, media_id = media, settings = StorySettings(allow_download = true))
    // The segment expires an hour after now, so it is still live while the test runs.
    return StoredSegment(stub.nextId().toString(), author.id, request, media, Instant.now(), Instant.now().plusSeconds(3600))
      .also { stub.stories.segments += it }
  }

  /** Opens the viewer and taps its page where [target] gives, in the page's coordinates. */
  private fun tapInViewer(source: StoryLaunchSource, target: (StorySegmentItemView) -> Rect): StoriesViewerActivity {
    val viewer = AppOnStub.show(StoriesViewerActivity::class.java, StoriesViewerActivity.newIntent(app, source))
    // await retries until a StorySegmentItemView is shown and has a non-zero width, meaning it has
    // been laid out and can take touches.
    val page = await { viewer.window.decorView.all(StorySegmentItemView::class.java).firstOrNull { it.isShown && it.width > 0 } }
    val at = target(page)
    // DOWN and UP share one timestamp and one point, so the page sees a single tap at the centre
    // of the target rectangle.
    val time = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
      // The event goes straight to the page, so its coordinates are in the page's own space.
      page.dispatchTouchEvent(MotionEvent.obtain(time, time, it, at.exactCenterX(), at.exactCenterY(), 0))
    }
    // settle() lets the work posted by the tap run before the caller looks at the result.
    settle()
    return viewer
  }

  /** Opens the viewer, taps its more icon and then Save in the menu. */
  private fun saveInViewer(source: StoryLaunchSource): StoriesViewerActivity = tapInViewer(source) { page ->
    val at = IntArray(2).also { page.getLocationOnScreen(it) }
    // moreIconScreenRect reports screen coordinates, so shifting it by the page's screen position
    // turns it into page coordinates. For example, a page at (0, 200) moves an icon at y = 260 to
    // y = 60.
    Rect().also { page.moreIconScreenRect(it); it.offset(-at[0], -at[1]) }
  }.also {
    // The tap on the more icon opens a popup window, and Save is clicked inside the newest one.
    shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.menu_save).performClick()
    settle()
  }

  /**
   * Returns the progress of the sticky download event, or null when no download has posted one.
   */
  private fun download() = EventBus.getDefault().getStickyEvent(ContentDownloadProgressEvent::class.java)?.progress

  @Test
  fun J7_saving_anothers_story_without_premium_offers_premium_and_saves_nothing() {
    val me = AppOnStub.signIn("Me")
    val author = AppOnStub.user("Author").also { me.following += it.id }
    photoStory(author)
    val viewer = saveInViewer(StoryLaunchSource.FromUser(author.id.toString()))
    // Without Premium, the save tap starts the Premium purchase screen.
    assertEquals(BuyPremiumActivity::class.java.name, shadowOf(viewer).nextStartedActivity?.component?.className)
    // No download event is posted.
    assertNull(download())
  }

  @Test
  fun J7_my_own_story_saved_from_the_viewer_lands_in_the_gallery() {
    val me = AppOnStub.signIn("Me")
    val story = photoStory(me)
    saveInViewer(StoryLaunchSource.FromSelf(authorId = me.id.toString()))
    // The viewer takes the download's result (on the main thread) and says so.
    assertTrue(Screen.until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.story_download_saved) })
    // The inserted row's display name starts with "post_<story id>_1_photo". For example, story id
    // 42 gives "post_42_1_photo…".
    assertTrue(shadowOf(app.contentResolver).insertStatements.any {
      it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)?.startsWith("post_${story.id}_1_photo") == true
    })
  }

  @Test
  fun J8_deleting_my_story_in_the_viewer_takes_it_off_the_server() {
    val me = AppOnStub.signIn("Me")
    photoStory(me)
    tapInViewer(StoryLaunchSource.FromSelf(authorId = me.id.toString())) { page ->
      val footer = StorySegmentItemView::class.java.getDeclaredField("footer").apply { isAccessible = true }.get(page)
      Rect().also { (footer.javaClass.getDeclaredField("delete").apply { isAccessible = true }.get(footer) as ViewClickableIcon).copyBounds(it) }
    }
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Polls until the stub holds no segment by me, which means the confirmed delete reached the
    // server.
    assertTrue(Screen.until { stub.stories.segments.none { it.authorId == me.id } })
  }
}
