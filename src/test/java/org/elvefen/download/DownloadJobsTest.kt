/*
 * Checks that a video given to the prefetcher ends up fully in the video player's cache. The test
 * fills a stub storage slot with 100,000 bytes and asks the prefetcher for that slot's URL at FAR
 * priority. It then polls until the player factory's cache reports all of those bytes cached from
 * offset 0.
 */
package org.elvefen.download

import backend.stub.openSlot
import backend.stub.storage
import org.elvefen.StubJobs
import org.elvefen.StubJobs.until
import org.elvefen.StubJobs.stub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.elvefen.media.player.PreFetchRequest
import org.elvefen.media.player.VideoPlayerFactory
import org.elvefen.media.player.VideoPreFetcher
import org.koin.core.context.GlobalContext
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** K2: a coming video is prefetched. */
@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
  companion object {
    /**
     * StubJobs.start runs once before the class's tests. The stub it brings up is closed once
     * after them, so any stub state is shared across tests.
     */
    @BeforeClass @JvmStatic fun start() = StubJobs.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  @Test
  fun K2_a_coming_video_is_prefetched_into_the_players_cache() {
    // The prefetcher and the cache both key on the URL from openSlot. The same path string then
    // finds the slot's file in stub storage.
    val url = stub.openSlot("posts/78-video")
    // Byte i holds i.toByte(), so the content wraps every 256 bytes. Only its length of 100,000 is
    // checked later.
    stub.storage.files.getValue("posts/78-video").write(ByteArray(100_000) { it.toByte() })
    val koin = GlobalContext.get()
    // The prefetch runs on a new IO scope that the test never joins, which is why the next line
    // polls instead of waiting on it.
    koin.get<VideoPreFetcher>().preFetch(listOf(PreFetchRequest(url, PreFetchRequest.Priority.FAR)), CoroutineScope(Dispatchers.IO))
    // The condition holds only when the whole range 0 to 100,000 is cached, so a partial download
    // keeps until waiting.
    until { koin.get<VideoPlayerFactory>().cache.getCachedBytes(url, 0, 100_000) == 100_000L }
  }
}
