package org.elvefen.content_base.ads

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.elvefen.isBusiness
import org.elvefen.isPremium
import org.elvefen.isVerified
import org.elvefen.domain.model.Post
import org.elvefen.domain.repository.AdRepository
import org.elvefen.profile.repository.ProfileRepository

/**
 * In-memory ad inventory.
 *
 * Holds the pool returned by [AdRepository.fetchAds], refetches when the pool
 * runs low or the server TTL expires, and remembers issued/viewed ads so the
 * same ad is not offered twice.
 */
class AdInventory(
    private val adRepository: AdRepository,
    private val profileRepository: ProfileRepository,
    private val scope: CoroutineScope,
) {
    private val mutex = Mutex()

    // Ready ads in server order; take() pops from the front.
    private val available = ArrayDeque<Post>()

    // eventId → ad handed out by take(). The first markViewed() for an ad
    // resolves it; later calls for the same eventId no-op.
    private val issued = LinkedHashMap<String, Post>()

    // Local memory of viewed ads, capped at VIEWED_CAP. Used to drop
    // re-offered ads from later fetches.
    private val viewedIds = LinkedHashSet<String>()

    // Bumped whenever the pool grows (new ads arrive from a fetch). Lets a
    // waiter re-check `available` after a refill.
    private val _poolVersion = MutableStateFlow(0)
    val poolVersion: StateFlow<Int> = _poolVersion.asStateFlow()

    // Last fetch attempt timestamp — drives TTL refresh cadence.
    private var lastFetch = 0L
    private var ttl = 0L
    private var hasFetchedOnce = false

    // Single in-flight coroutine so parallel ensureFetch() callers don't
    // stack up duplicate calls. Cleared on completion via invokeOnCompletion.
    private var inFlightFetch: Job? = null

    // Server-issued number of posts between ads (afterPosts).
    var spacing = 0
        private set

    /**
     * True unless the user has a premium, business or verified membership.
     */
    fun isEligible(): Boolean {
        val membershipTypes = profileRepository.getMembershipTypes()
        return !membershipTypes.isPremium() && !membershipTypes.isBusiness() &&
            !membershipTypes.isVerified()
    }

    /**
     * Pop a single ad off the pool for injection into the post stream. Kicks
     * a background refetch when the pool drops to the low watermark. Returns
     * null when the pool is empty — caller should re-call later or ignore.
     *
     * The ad is parked in [issued] keyed by its eventId until [markViewed]
     * resolves it.
     */
    suspend fun take(): Post? {
        val (post, shouldRefill) = mutex.withLock {
            // Taking from an empty pool never starts a fetch from here.
            val ad = available.removeFirstOrNull() ?: return@withLock null to false
            ad.target?.eventId?.let { issued[it] = ad }
            // LOW_WATERMARK is 1, so a pool of 3 gives one take with 2 left and no refill. The
            // next take leaves 1 and starts a refill.
            ad to (available.size <= LOW_WATERMARK)
        }
        if (post == null) return null
        Log.d(TAG, "take id=${post.id} availableLeft=${mutex.withLock { available.size }}")
        if (shouldRefill) ensureFetch()
        return post
    }

    /**
     * Suspends until the pool has at least one ready ad or [timeoutMs]
     * elapses. Returns `true` if an ad is ready in time.
     *
     * Re-checks the pool on each [poolVersion] change.
     */
    suspend fun awaitReady(timeoutMs: Long): Boolean {
        if (mutex.withLock { available.isNotEmpty() }) return true
        return withTimeoutOrNull(timeoutMs) {
            // first() tests the current value too, which covers a refill landing between the check
            // above and this subscription.
            poolVersion.first { mutex.withLock { available.isNotEmpty() } }
            true
        } ?: false
    }

    /**
     * Moves the ad with [eventId] from issued to viewed; triggers a refetch
     * once no issued or ready ads remain.
     */
    fun markViewed(eventId: String) {
        if (eventId.isEmpty()) return
        scope.launch {
            val shouldFetch = mutex.withLock {
                if (issued.remove(eventId) != null) {
                    addViewedLocked(eventId)
                    issued.isEmpty() && available.isEmpty()
                } else {
                    false
                }
            }
            if (shouldFetch) ensureFetch()
        }
    }

    /**
     * Kick off a refresh if we're past TTL, out of ready ads, or never fetched.
     * Idempotent across concurrent callers via [inFlightFetch].
     */
    fun ensureFetch() {
        scope.launch {
            mutex.withLock {
                // return@launch leaves the whole launched coroutine, and withLock releases the
                // lock on the way out. A second caller therefore does nothing while a fetch is
                // still running.
                inFlightFetch?.takeIf { it.isActive }?.let { return@launch }
                val poolLow = !hasFetchedOnce || available.isEmpty()
                val expired = System.currentTimeMillis() - lastFetch >= ttl
                if (!poolLow && !expired) return@launch
                // The fetch runs in its own coroutine, so the network call happens outside the
                // lock. Mutex is not reentrant, so calling performFetch here while holding it
                // would deadlock when it locks.
                val job = scope.launch { performFetch() }
                inFlightFetch = job
                job.invokeOnCompletion {
                    // The completion handler cannot suspend, so it launches a coroutine to take
                    // the lock. The identity check keeps a newer job from being cleared by an
                    // older one finishing.
                    scope.launch {
                        mutex.withLock {
                            if (inFlightFetch === job) inFlightFetch = null
                        }
                    }
                }
            }
        }
    }

    private suspend fun performFetch() {
        // A failed fetch still stamps lastFetch and hasFetchedOnce. ttl keeps its previous value,
        // which is 0 until the first success, so every later call counts as expired.
        val result = runCatching { adRepository.fetchAds() }.getOrNull()
        val added = mutex.withLock {
            hasFetchedOnce = true
            lastFetch = System.currentTimeMillis()
            if (result == null) {
                Log.w(TAG, "fetchAds failed")
                return@withLock false
            }
            spacing = result.afterPosts
            ttl = result.ttl
            var count = 0
            for (post in result.posts) {
                // Ads without an eventId are dropped because issued and viewed tracking is keyed
                // by it.
                val eventId = post.target?.eventId ?: continue
                if (eventId in viewedIds) continue
                if (issued.containsKey(eventId)) continue
                // This also removes duplicates within one response, since earlier posts from it
                // are already in available.
                if (available.any { it.target?.eventId == eventId }) continue
                available.addLast(post)
                count++
            }
            Log.d(
                TAG,
                "fetchAds: received=${result.posts.size} added=$count spacing=$spacing ttl=$ttl"
            )
            count > 0
        }
        // The version is bumped only when something was added, so awaitReady waiters wake only on
        // real growth.
        if (added) _poolVersion.value = _poolVersion.value + 1
    }

    private fun addViewedLocked(eventId: String) {
        viewedIds.add(eventId)
        if (viewedIds.size > VIEWED_CAP) {
            val iter = viewedIds.iterator()
            // LinkedHashSet iterates in insertion order, so the oldest ids are evicted. Re-adding
            // an id does not refresh its position.
            repeat(viewedIds.size - VIEWED_CAP) { iter.next(); iter.remove() }
        }
    }

    companion object {
        private const val TAG = "AdInventory"
        const val NO_ADS = 0
        private const val LOW_WATERMARK = 1
        private const val VIEWED_CAP = 200
    }
}
