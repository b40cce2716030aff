package org.elvefen.download

import android.graphics.Bitmap
import backend.stub.openSlot
import backend.stub.storage
import org.elvefen.StubJobs
import org.elvefen.StubJobs.until
import org.elvefen.StubJobs.stub
import org.elvefen.download.events.ContentDownloadProgressEvent
import org.elvefen.download.job.ContentDownloadJob
import org.elvefen.download.models.ContentDownloadStatus
import org.elvefen.download.models.DownloadMedia
import org.greenrobot.eventbus.EventBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.elvefen.media.player.PreFetchRequest
import org.elvefen.media.player.VideoPlayerFactory
import org.elvefen.media.player.VideoPreFetcher
import org.koin.core.context.GlobalContext
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** K1: a post's photo is downloaded from its address, watermarked and saved, through the app's job queue; K2: a coming video is prefetched. */
@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = StubJobs.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  @Test
  fun K1_a_posts_photo_is_saved_to_the_gallery() {
    StubJobs.signIn("+99365400001", "Me")
    val url = stub.openSlot("posts/77-photo")
    Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stub.storage.files.getValue("posts/77-photo"))
    ContentDownloadJob.enqueue(77, "author", 5, listOf(DownloadMedia(url, isVideo = false)))
    fun status() = EventBus.getDefault().getStickyEvent(ContentDownloadProgressEvent::class.java)?.progress
    until { status()?.status.let { it == ContentDownloadStatus.COMPLETED || it == ContentDownloadStatus.FAILED } }
    assertEquals(ContentDownloadStatus.COMPLETED to null, status()!!.status to status()!!.error)
  }

  @Test
  fun K2_a_coming_video_is_prefetched_into_the_players_cache() {
    val url = stub.openSlot("posts/78-video")
    stub.storage.files.getValue("posts/78-video").write(ByteArray(100_000) { it.toByte() })
    val koin = GlobalContext.get()
    koin.get<VideoPreFetcher>().preFetch(listOf(PreFetchRequest(url, PreFetchRequest.Priority.FAR)), CoroutineScope(Dispatchers.IO))
    until { koin.get<VideoPlayerFactory>().cache.getCachedBytes(url, 0, 100_000) == 100_000L }
  }
}
