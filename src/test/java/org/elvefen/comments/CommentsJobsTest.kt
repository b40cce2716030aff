/*
 * Covers comments through Koin's CommentsViewModel, the comments sheet and the complaint sheet,
 * all against the shared backend stub. Data is seeded straight into stub.commentStore, and vmAs
 * returns a view model after signing in as the user who should act. sheetHost pauses Robolectric's
 * Choreographer, so frames advance only inside frames, through Screen.until. Each such wait fails
 * with "timed out" if its condition never holds. Tests that seed comments remove their post's
 * comments at the end, since the stub lives for the whole class.
 */
package org.elvefen.comments

import backend.stub.BackendStub
import backend.stub.addPost
import backend.stub.commentStore
import backend.stub.blocks
import backend.stub.StoredComment
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.comments.view.CommentsBottomSheet
import androidx.appcompat.app.AppCompatActivity
import java.time.Instant
import org.elvefen.report.view.ComplaintBottomSheet
import org.elvefen.showCommentComplaintView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.Screen
import org.elvefen.comments.v2.adapter.BaseCommentViewItem
import org.elvefen.comments.viewmodel.CommentsViewModel
import org.elvefen.StubJobs
import org.elvefen.StubJobs.until
import org.elvefen.StubJobs.koin
import org.elvefen.StubJobs.signIn
import org.elvefen.StubJobs.stub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** H1 (as the sheet's ViewModel writes), H2 (the post's author deletes it) and H3 (report it from the complaint sheet), through Koin's CommentsViewModel and the stub. */
@RunWith(RobolectricTestRunner::class)
class CommentsJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = StubJobs.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  /**
   * Sign-in comes first. The view model is taken from Koin afterwards and is not returned until it
   * has loaded that user's profile.
   */
  private fun vmAs(user: BackendStub.User, postId: String) = run {
    signIn(user)
    koin<CommentsViewModel>().also { vm ->
      vm.postId = postId.toLong()
      until { vm.myProfile.value != null }
    }
  }

  // A sheet sets its height on every layout pass, which asks for another: frames are stepped as on a device.
  private fun sheetHost(): AppCompatActivity {
    // Paused frames run only when stepped by frames below.
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(AppCompatActivity::class.java)
      .also { it.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar) }.setup().get()
  }

  /**
   * check fails with "timed out" when Screen.until returns false.
   */
  private fun frames(done: () -> Boolean) = check(Screen.until(done = done)) { "timed out" }

  @Test
  fun H1_H2_a_written_comment_shows_and_the_posts_author_deletes_it() {
    val author = stub.createUser("+99365200001", "Author").first
    val postId = stub.addPost(author, "p").id
    val me = stub.createUser("+99365200002", "Me").first
    val mine = vmAs(me, postId)
    var shown: BaseCommentViewItem? = null
    // The callback receives the item shown for the new comment, so shown stays null until the
    // write completes.
    mine.addComment("nice", type = 1) { shown = it }
    until { shown != null }
    assertEquals("nice" to me.id, shown!!.comment!!.content to stub.commentStore.comments.single().authorId)
    // Seven minutes on, the author's comments sheet shows the comment's age, read from the stand-in's time.
    stub.commentStore.comments.replaceAll { with(it) { StoredComment(id, this.postId, authorId, content, stickerId, type, parentId,
      repliedUserId, createdAt.minusSeconds(7 * 60)) } }
    signIn(author)
    val activity = sheetHost()
    // Opened as the post's author, with isSelf set.
    CommentsBottomSheet.create(postId.toLong(), author.id, isSelf = true).show(activity.supportFragmentManager, null)
    fun age() = activity.supportFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<TextView>(R.id.date_view) }?.text
    // The age label fills in on a later frame, so frames are stepped until it has text.
    frames { !age().isNullOrEmpty() }
    assertEquals("7 min", age())

    // The author's own view model, used to delete another user's comment on the author's post.
    val theirs = vmAs(author, postId)
    theirs.getComments()
    until { theirs.commentCount.value == 1 }
    var deleted: String? = null
    // deleted stays null until the delete's callback runs.
    theirs.deleteComment(shown!!.comment!!.id) { deleted = it }
    until { deleted != null }
    assertEquals(0, theirs.commentCount.value)
    // The count drops to 0 in the view model, and the stub's store is empty.
    assertEquals(0, stub.commentStore.comments.size)
  }

  @Test @Config(qualifiers = "h1200dp") // a sheet tall enough to show both comments
  fun H1_replies_of_two_comments_loaded_in_one_frame_show_under_their_own_comments() {
    val (author, _) = stub.createUser("+99365200005", "Author")
    val postId = stub.addPost(author, "p").id
    // Seeds a comment straight into the stub, as a reply when parentId is set. It returns the
    // comment, so its id can parent a reply.
    fun add(text: String, parentId: String? = null) = StoredComment("${stub.nextId()}", postId, author.id, text, null, 1, parentId, null,
      Instant.now()).also { stub.commentStore.comments += it }
    // Two top-level comments, each with one reply whose parentId is its comment's id.
    listOf("first", "second").forEach { add("re: $it", add(it).id) }
    signIn("+99365200006", "Me")
    val activity = sheetHost()
    CommentsBottomSheet.create(postId.toLong(), author.id, isSelf = false).show(activity.supportFragmentManager, null)
    fun rows() = activity.supportFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<RecyclerView>(R.id.comments) }
      ?.let { list -> (0 until list.childCount).map(list::getChildAt) }.orEmpty()
    fun View.text() = findViewById<TextView>(R.id.comment_text_view).text.toString()
    // Null when a row has no inner replies list.
    fun View.replies() = findViewById<RecyclerView?>(R.id.comment_recycler)?.let { r -> (0 until r.childCount).map { r.getChildAt(it).text() } }
    frames { rows().size == 2 }
    // Both "see replies" are tapped and both answers arrive before the sheet's next frame.
    rows().forEach { it.findViewById<View>(R.id.replies).performClick() }
    // About a second of idling and sleeping while frames stay paused, so both reply loads finish
    // before any frame runs.
    repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    frames { rows().all { !it.replies().isNullOrEmpty() } }
    // Compared as a set, so row order doesn't matter, but each reply must sit under its own
    // comment.
    assertEquals(setOf("first" to listOf("re: first"), "second" to listOf("re: second")), rows().map { it.text() to it.replies() }.toSet())
    // Removes this post's comments from the shared stub.
    stub.commentStore.comments.removeAll { it.postId == postId }
  }

  @Test @Config(qualifiers = "h1200dp")
  fun H1_a_posted_comment_and_a_reply_to_a_shown_comment_come_into_view_and_flash() {
    val (author, _) = stub.createUser("+99365200007", "Author")
    val postId = stub.addPost(author, "p").id
    stub.commentStore.comments += StoredComment("${stub.nextId()}", postId, author.id, "earlier", null, 1, null, null, Instant.now())
    signIn("+99365200008", "Me")
    val activity = sheetHost()
    CommentsBottomSheet.create(postId.toLong(), author.id, isSelf = false).show(activity.supportFragmentManager, null)
    // The fragment whose view holds the comments list.
    fun sheet() = activity.supportFragmentManager.fragments.firstNotNullOfOrNull { f -> f.view?.takeIf { it.findViewById<View>(R.id.comments) != null } }
    // A row counts only while it lies fully inside the list's bounds, so the check is that the row
    // came into view.
    fun row(text: String) = sheet()?.findViewById<RecyclerView>(R.id.comments)?.let { list -> (0 until list.childCount).map(list::getChildAt)
      .firstOrNull { it.findViewById<TextView>(R.id.comment_text_view).text.toString() == text && it.top >= 0 && it.bottom <= list.height } }
    fun send(text: String) = sheet()!!.run { findViewById<EditText>(R.id.comment_input).setText(text); findViewById<View>(R.id.send).performClick() }
    frames { row("earlier") != null }
    send("hello")
    // The flash shows as a ColorDrawable background on the row.
    frames { row("hello")?.background is ColorDrawable }
    // Tapping reply on "earlier" before sending makes "a reply" go in as its reply.
    row("earlier")!!.findViewById<View>(R.id.reply_button).performClick()
    send("a reply")
    frames { row("a reply")?.background is ColorDrawable }
    stub.commentStore.comments.removeAll { it.postId == postId }
  }

  @Test
  fun H3_a_comment_is_reported_from_its_complaint_sheet() {
    val (author, _) = stub.createUser("+99365200003", "Author")
    val comment = StoredComment("${stub.nextId()}", stub.addPost(author, "p").id, author.id, "rude", null, 1, null, null, Instant.now())
    stub.commentStore.comments += comment
    signIn("+99365200004", "Me")
    val activity = sheetHost()
    // Opens the complaint sheet for the comment's id.
    activity.showCommentComplaintView(activity.supportFragmentManager, comment.id.toLong())
    frames { activity.supportFragmentManager.fragments.any { it is ComplaintBottomSheet && it.view != null } }
    val sheet = activity.supportFragmentManager.fragments.filterIsInstance<ComplaintBottomSheet>().single()
    // Loads the categories, then the complaints of category 1, then the detail with id 11, waiting
    // for each result before the next step.
    with(sheet.viewModel) {
      loadComplaintCategories(); frames { complaintCategories.value != null }
      getComplaintListByCategoryId(1); frames { complaintsList.value != null }
      loadComplaintDetail(11); frames { complaintDetail.value != null }
    }
    sheet.requireView().findViewById<View>(R.id.sendComplaint).performClick()
    // The stub must record a report of kind "comment" for this comment under category 11.
    frames { stub.blocks.reports.any { it.kind == "comment" && it.targetId == comment.id && it.categoryId == 11 } }
  }
}
