/*
 * Runs the post uploader against the backend stub: publishPhoto signs in, writes a PNG and asks
 * the Koin-provided view model to publish it, and each test then reads what the stub recorded. The
 * upload-job test reuses that helper's initiate response to enqueue the job and waits for the post
 * to appear in the stub's posts. A byte-level test builds a tiny MP4 with box() and checks that
 * moving moov ahead of mdat keeps the chunk offset pointing at the media. The limit tests share
 * pastThePostLimit and the publish extension, and they write memberships into the stub before the
 * profile is reloaded. StubJobs.start runs before all tests and stub.close after all of them, and
 * each test signs in with its own phone number.
 */
package org.elvefen.postuploader

import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import backend.stub.BackendStub
import backend.stub.addPost
import backend.stub.payments
import backend.stub.uploads
import clientapi.subscriptions.v1.SubscriptionType
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.elvefen.billing.view.activities.BuyPremiumActivity
import org.elvefen.business.views.BusinessActivity
import java.io.File
import java.nio.ByteBuffer
import org.elvefen.StubJobs
import org.elvefen.StubJobs.until
import org.elvefen.StubJobs.koin
import org.elvefen.StubJobs.stub
import org.elvefen.postuploader.core.ResultPostUpload
import org.elvefen.postuploader.models.PostInitiateResponse
import org.elvefen.postuploader.util.Mp4FastStartUtil
import org.elvefen.postuploader.viewmodel.PostUploadViewModel
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.testing.AppOnStub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.thoughtcrime.securesms.MainActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.mediasend.Media

/**
 * I1 through Koin's PostUploadViewModel and the stub: a picked photo is re-encoded and the post announced with its
 * settings; I2: the queued PostUploadJob uploads it (TUS, over HTTPS to the stub's storage) and the post is published;
 * I3: past the day's post limit the screen offers Premium, then Business, then the limit sheet (Business to a Premium
 * user whom the main screen's start loaded, with the own profile never opened).
 */
@RunWith(RobolectricTestRunner::class)
class PostUploaderJobsTest {
  /**
   * One stub serves the whole class: it starts before the first test and closes after the last.
   */
  companion object {
    @BeforeClass @JvmStatic fun start() = StubJobs.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  /**
   * Writes a 40x30 ARGB PNG at quality 100 to the cache dir, overwriting any earlier pick.png, and
   * wraps it as Media with the same size.
   */
  private fun photo() = File(RuntimeEnvironment.getApplication().cacheDir, "pick.png").apply {
    outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
  }.let { Media(Uri.fromFile(it), "image/png", 40, 30) }

  /**
   * One toggle of the comment setting happens before publishing, and I1 expects commentAvailable
   * to be false afterwards.
   */
  private fun publishPhoto(phone: String): Pair<PostUploadViewModel, PostInitiateResponse> {
    StubJobs.signIn(phone, "Me")
    val vm = koin<PostUploadViewModel>()
    vm.toggleCommentAvailable()
    vm.processMediaAndPublish(listOf(photo()), "hello")
    // Waits for Success or Error so a failed initiate ends the wait too; the cast below then
    // throws on Error and fails the test.
    until { vm.initiateResult.value.let { it is ResultPostUpload.Success || it is ResultPostUpload.Error } }
    return vm to (vm.initiateResult.value as ResultPostUpload.Success<PostInitiateResponse>).data
  }

  @Test
  fun I1_publishing_a_photo_announces_the_post_with_its_caption_and_settings() {
    // The stub keys pending uploads by the post id as a string; getValue throws if the post was
    // never announced.
    val id = publishPhoto("+99365300001").second.postId.toString()
    val pending = stub.uploads.pending.getValue(id).request
    assertEquals(listOf("hello", 1, false),
      listOf(pending.description, pending.photos!!.size, pending.settings.commentAvailable))
  }

  @Test
  fun I2_the_upload_job_sends_the_photo_to_storage_and_the_post_is_published() {
    val (vm, response) = publishPhoto("+99365300002")
    // The job is enqueued with the response from the initiate step, so it uploads to the post that
    // step created.
    vm.enqueuePostUploadJob(response)
    until { stub.posts.any { it.id == response.postId.toString() } }
    val post = stub.posts.single { it.id == response.postId.toString() }
    assertEquals(listOf("hello", 1), listOf(post.description, post.medias.size))
  }

  /**
   * Builds an MP4 box: a 4-byte big-endian size that counts the 8-byte header, a 4-byte type and
   * the body parts joined. For example, box("mdat", "CHUNK") is 13 bytes. The type must be 4
   * bytes, or the size is wrong.
   */
  private fun box(type: String, vararg body: ByteArray): ByteArray {
    val content = body.fold(ByteArray(0)) { all, part -> all + part }
    return ByteBuffer.allocate(8 + content.size).putInt(8 + content.size).put(type.toByteArray()).put(content).array()
  }

  @Test
  fun I1_a_video_with_an_atom_before_its_media_keeps_its_chunk_offsets_when_moov_is_moved_to_the_front() {
    // head is 40 bytes: ftyp is 8+4+4 = 16 and the uuid box is 8+16 = 24, so a box sits between
    // the file header and mdat.
    val head = box("ftyp", "isom".toByteArray(), ByteArray(4)) + box("uuid", ByteArray(16))
    // stco body: 4 bytes of version and flags, one entry, and the offset 40+8 = 48, which is where
    // CHUNK starts in the input, just past mdat's header.
    val stco = box("stco", ByteArray(4), ByteBuffer.allocate(8).putInt(1).putInt(head.size + 8).array())
    val input = File.createTempFile("moov-last", ".mp4").apply {
      writeBytes(head + box("mdat", "CHUNK".toByteArray()) + box("moov", box("trak", box("mdia", box("minf", box("stbl", stco))))))
    }
    val output = File.createTempFile("moov-first", ".mp4")
    Mp4FastStartUtil.relocate(input, output)
    val bytes = output.readBytes()
    // ISO_8859_1 maps each byte to one char, so any byte pattern can be scanned. +12 skips the
    // stco type, version/flags and the entry count to reach the first offset.
    val entry = (0 until bytes.size - 4).first { String(bytes, it, 4, Charsets.ISO_8859_1) == "stco" } + 12
    // Reading 5 bytes at the stored offset must give CHUNK, so the offset has to grow by the size
    // of moov once moov sits before mdat.
    assertEquals("CHUNK", String(bytes, ByteBuffer.wrap(bytes, entry, 4).int, 5))
  }

  /** [me]'s upload screen with a photo picked, past a post limit of one. */
  private fun pastThePostLimit(me: BackendStub.User): PostUploadActivity {
    // replaceAll only changes entries already in the map, setting each to 1; the post added next
    // uses up that one post.
    stub.uploads.dailyPostLimit.replaceAll { _, _ -> 1 }
    stub.addPost(me, "today's")
    return AppOnStub.show(PostUploadActivity::class.java,
      PostUploadActivity.newIntent(RuntimeEnvironment.getApplication(), PostUploadActivity.Args(listOf(photo()))))
  }

  /** Publish, confirmed: the screen that opens, or null when the limit sheet shows. */
  private fun PostUploadActivity.publish(): String? {
    // Taps publish, then the positive button of the latest dialog; the cast fails if that dialog
    // is not an AlertDialog.
    findViewById<View>(R.id.btn_publish).performClick()
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    AppOnStub.settle()
    // Waits for either a started activity or the "BOTTOM" sheet; peek leaves the intent queued,
    // and nextStartedActivity below removes it, so the next publish on the same screen starts
    // clean.
    until { shadowOf(this).peekNextStartedActivity() != null || supportFragmentManager.findFragmentByTag("BOTTOM") != null }
    return shadowOf(this).nextStartedActivity?.component?.className
  }

  @Test
  fun I3_past_the_post_limit_the_screen_offers_premium_then_business_then_the_limit_sheet() {
    val me = StubJobs.signIn("+99365300003", "Me")
    val screen = pastThePostLimit(me)
    fun hold(type: SubscriptionType) {
      // getOrPut creates the user's membership map on first use; each entry runs out an hour from
      // now.
      stub.payments.memberships.getOrPut(me.id) { ConcurrentHashMap() }[type] = Instant.now().plusSeconds(3600)
      // Reloads the own profile with refresh and waits until its membership names hold the type
      // without its prefix; for example, SUBSCRIPTION_TYPE_PREMIUM must show up as PREMIUM.
      koin<MyProfileViewModel>().apply { loadProfile(true) }
        .let { vm -> until { vm.myProfileData.value?.membershipTypes?.any { it.name == type.name.removePrefix("SUBSCRIPTION_TYPE_") } == true } }
    }
    // One screen is published three times: with no membership it opens Premium, with Premium it
    // opens Business, and with Business only the limit sheet shows.
    assertEquals(BuyPremiumActivity::class.java.name, screen.publish())
    hold(SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM)
    assertEquals(BusinessActivity::class.java.name, screen.publish())
    hold(SubscriptionType.SUBSCRIPTION_TYPE_BUSINESS)
    assertEquals(null, screen.publish())
    // The sheet's "limit" argument is "1", the limit set in pastThePostLimit.
    assertEquals("1", (screen.supportFragmentManager.findFragmentByTag("BOTTOM") as PublicationLimitBottomSheet).requireArguments().getString("limit"))
  }

  @Test
  fun I3_a_premium_user_started_from_the_main_screen_is_offered_business_without_opening_the_own_profile() {
    val me = StubJobs.signIn("+99365300004", "Me")
    // Premium is written before the main screen starts, so the profile that start loads already
    // holds it.
    stub.payments.memberships.getOrPut(me.id) { ConcurrentHashMap() }[SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM] = Instant.now().plusSeconds(3600)
    SignalStore.account().isRegistered = true
    AppOnStub.show(MainActivity::class.java, MainActivity.clearTop(RuntimeEnvironment.getApplication()))
    // Nothing here calls loadProfile; the profile data only becomes non-null from the main
    // screen's start.
    until { koin<MyProfileViewModel>().myProfileData.value != null }
    assertEquals(BusinessActivity::class.java.name, pastThePostLimit(me).publish())
  }
}
