/*
 * Warms a media cache ahead of playback by reading the first bytes of each requested video through
 * a caching data source and discarding them. Each preFetch call treats its list as the whole
 * wanted set: it cancels downloads whose URL is no longer listed and leaves URLs that are already
 * tracked running. Jobs are kept in a map keyed by URL and remove themselves when they complete. A
 * semaphore lets at most two reads run at once, and jobs still waiting for it count as active.
 */
package org.elvefen.media.player

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeout

class VideoPreFetcherImpl(
    private val cacheDataSourceFactory: CacheDataSource.Factory,
    private val cache: Cache,
) : VideoPreFetcher {

    companion object {
        /**
         * NEAR requests read up to 2,097,152 bytes, which is 256 reads of the 8 KiB buffer. FAR
         * requests read up to 524,288 bytes, which is 64 reads.
         */
        private const val PRE_CACHE_NEAR = 2 * 1024 * 1024L
        private const val PRE_CACHE_FAR = 512 * 1024L
        private const val MAX_CONCURRENT = 2
        private const val READ_BUFFER = 8 * 1024
        private const val TIMEOUT_MS = 10_000L
    }

    private val activeDownloads = ConcurrentHashMap<String, Job>()
    private val semaphore = Semaphore(MAX_CONCURRENT)

    override fun preFetch(requests: List<PreFetchRequest>, scope: CoroutineScope) {
        val requestUrls = requests.map { it.url }.toSet()
        activeDownloads.keys
            .filter { it !in requestUrls }
            .forEach { url ->
                activeDownloads.remove(url)?.cancel()
            }

        for (request in requests) {
            // A URL that is already in flight is not restarted, even if its priority has changed.
            if (activeDownloads.containsKey(request.url)) continue

            val maxBytes = when (request.priority) {
                PreFetchRequest.Priority.NEAR -> PRE_CACHE_NEAR
                PreFetchRequest.Priority.FAR -> PRE_CACHE_FAR
            }

            val job = scope.launch(Dispatchers.IO) {
                // Playlist URLs are skipped, because only the leading bytes of a single file, from
                // offset 0, are fetched here.
                if (request.url.contains(".m3u8", ignoreCase = true)) return@launch

                val isCached = isAlreadyCached(request.url, maxBytes)
                if (isCached) return@launch

                semaphore.acquire()
                try {
                    preCacheMp4(Uri.parse(request.url), maxBytes)
                } finally {
                    semaphore.release()
                }
            }
            activeDownloads[request.url] = job
            // The two-argument remove drops the entry only while it still maps to this job, so a
            // later job for the same URL is kept.
            job.invokeOnCompletion { activeDownloads.remove(request.url, job) }
        }
    }

    override fun cancelPrefetch(url: String) {
        activeDownloads.remove(url)?.cancel()
    }

    override fun cancelAll() {
        activeDownloads.values.forEach { it.cancel() }
        activeDownloads.clear()
    }

    private fun isAlreadyCached(url: String, requiredBytes: Long): Boolean {
        // Returns true only when the cache, under the URL as key, already holds the whole range of
        // requiredBytes starting at offset 0.
        return cache.getCachedBytes(url, 0L, requiredBytes) >= requiredBytes
    }

    private suspend fun preCacheMp4(uri: Uri, maxBytes: Long) {
        val dataSource = cacheDataSourceFactory.createDataSource()
        try {
            withTimeout(TIMEOUT_MS) {
                dataSource.open(DataSpec(uri, 0, maxBytes))
                val buffer = ByteArray(READ_BUFFER)
                var totalRead = 0L
                // The bytes are read only so that the caching source fills the cache. The loop
                // stops at maxBytes or at end of input, whichever comes first.
                while (totalRead < maxBytes) {
                    val bytesRead = dataSource.read(buffer, 0, buffer.size)
                    if (bytesRead == C.RESULT_END_OF_INPUT) break
                    totalRead += bytesRead
                }
            }
        } catch (_: Exception) {
            // Pre-fetch is best-effort; failures are ignored.
        } finally {
            try {
                // This runs in finally so that the source opened above is closed even after a
                // timeout or a read failure.
                dataSource.close()
            } catch (_: Exception) {
            }
        }
    }
}
