package org.elvefen.media.player

import android.content.Context
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

/**
 * One per app: the disk cache of feed videos and the players that read through it. The
 * pre-fetcher fills the same cache, so a video it warmed starts from disk.
 */
class VideoPlayerFactory(context: Context) {

    companion object {
        private const val CACHE_DIR = "feed_video_cache"
        private const val MAX_CACHE_BYTES = 256L * 1024 * 1024
    }

    private val appContext = context.applicationContext

    val cache: Cache = SimpleCache(
        File(appContext.cacheDir, CACHE_DIR),
        LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
        StandaloneDatabaseProvider(appContext)
    )

    /**
     * Reads from the cache, fetches what is missing over the network and writes it back; a broken
     * cache entry falls back to the network.
     */
    val cacheDataSourceFactory: CacheDataSource.Factory = CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(DefaultDataSource.Factory(appContext, DefaultHttpDataSource.Factory()))
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    fun createPlayer(): ExoPlayer =
        ExoPlayer.Builder(appContext)
            .setMediaSourceFactory(DefaultMediaSourceFactory(cacheDataSourceFactory))
            .build()
}
