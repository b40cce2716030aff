package org.elvefen.postuploader

import android.graphics.Bitmap
import android.net.Uri
import backend.stub.uploads
import java.io.File
import org.elvefen.StubJobs
import org.elvefen.StubJobs.until
import org.elvefen.StubJobs.koin
import org.elvefen.StubJobs.stub
import org.elvefen.postuploader.core.ResultPostUpload
import org.elvefen.postuploader.models.PostInitiateResponse
import org.elvefen.postuploader.viewmodel.PostUploadViewModel
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.thoughtcrime.securesms.mediasend.Media

/**
 * I1 through Koin's PostUploadViewModel and the stub: a picked photo is re-encoded and the post announced with its
 * settings; I2: the queued PostUploadJob uploads it (TUS, over HTTPS to the stub's storage) and the post is published.
 */
@RunWith(RobolectricTestRunner::class)
class PostUploaderJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = StubJobs.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  private fun publishPhoto(phone: String): Pair<PostUploadViewModel, PostInitiateResponse> {
    StubJobs.signIn(phone, "Me")
    val photo = File(RuntimeEnvironment.getApplication().cacheDir, "pick.png").apply {
      outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    val vm = koin<PostUploadViewModel>()
    vm.toggleCommentAvailable()
    vm.processMediaAndPublish(listOf(Media(Uri.fromFile(photo), "image/png", 40, 30)), "hello")
    until { vm.initiateResult.value.let { it is ResultPostUpload.Success || it is ResultPostUpload.Error } }
    return vm to (vm.initiateResult.value as ResultPostUpload.Success<PostInitiateResponse>).data
  }

  @Test
  fun I1_publishing_a_photo_announces_the_post_with_its_caption_and_settings() {
    val id = publishPhoto("+99365300001").second.postId.toString()
    val pending = stub.uploads.pending.getValue(id).request
    assertEquals(listOf("hello", 1, false),
      listOf(pending.description, pending.photos!!.size, pending.settings.commentAvailable))
  }

  @Test
  fun I2_the_upload_job_sends_the_photo_to_storage_and_the_post_is_published() {
    val (vm, response) = publishPhoto("+99365300002")
    vm.enqueuePostUploadJob(response)
    until { stub.posts.any { it.id == response.postId.toString() } }
    val post = stub.posts.single { it.id == response.postId.toString() }
    assertEquals(listOf("hello", 1), listOf(post.description, post.medias.size))
  }
}
