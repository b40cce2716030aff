package org.elvefen.media.player

import kotlinx.coroutines.CoroutineScope

/** Loads the start of upcoming videos into the player cache ahead of playback. */
interface VideoPreFetcher {
    /** Prefetches [requests] in [scope]; prefetches of URLs missing from the new list are cancelled. */
    fun preFetch(requests: List<PreFetchRequest>, scope: CoroutineScope)

    fun cancelPrefetch(url: String)

    fun cancelAll()
}
