package org.elvefen.data.stories.repository

import android.util.LruCache
import clientapi.accounts.v1.AccountExtraKind
import clientapi.accounts.v1.AccountExtras
import clientapi.accounts.v1.GetAccountExtrasRequest
import clientapi.accounts.v1.GetAccountExtrasResponse
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.encodeProto
import org.elvefen.stories_v2.state.PresenceSource
import org.elvefen.stories_v2.state.StoryPresence
import org.elvefen.stories_v2.state.StoryPresenceStore

/**
 * Fetches the per-user story badge via `GetAccountExtras`.
 *
 * Batch + dedup + negative-TTL so memory stays bounded: users confirmed WITHOUT stories are not
 * re-queried until [NEG_TTL_MS] has passed (negative cache, [LruCache] capped at [DEDUP_CAP]), and
 * concurrent requests for the same uuid are collapsed via an in-flight set.
 */
class AccountExtrasRepository(
    private val api: SocialV2Api,
    private val presenceStore: StoryPresenceStore,
) {
    private val queriedAtMs = LruCache<String, Long>(DEDUP_CAP) // uuid → last confirmed-negative query
    private val inFlight = Collections.synchronizedSet(HashSet<String>())

    /** Emits after the negative-cache is cleared. */
    private val _invalidated = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val invalidated: SharedFlow<Unit> = _invalidated

    /** Safe to call repeatedly: skips blank, already-known, recently negative and in-flight uuids. */
    suspend fun ensure(uuids: Collection<String>) {
        val now = System.currentTimeMillis()
        // The inFlight.add filter must stay last because it claims the uuid as a side effect. Only
        // claimed uuids reach toFetch, and toFetch is all the finally block releases.
        val toFetch = uuids.asSequence()
            .filter { it.isNotBlank() }
            .filter { presenceStore.presenceByUuid(it) == null }                       // not already known
            .distinct()
            .filter { now - (queriedAtMs.get(it) ?: 0L) > NEG_TTL_MS }
            .filter { inFlight.add(it) }                                              // collapse concurrency
            .toList()
        if (toFetch.isEmpty()) return
        try {
            // For example, 450 uuids are sent as batches of 200, 200 and 50.
            toFetch.chunked(MAX_BATCH).forEach { chunk ->
                try {
                    val req = GetAccountExtrasRequest(
                        chunk,
                        listOf(AccountExtraKind.ACCOUNT_EXTRA_KIND_STORY_BADGE),
                    )
                    val res = decodeProto(api.getAccountExtras(encodeProto(req))) {
                        GetAccountExtrasResponse.ADAPTER.decode(it)
                    }
                    // Error results write no negative entry, so those uuids are retried on the
                    // next ensure.
                    if (res is ClientApiResult.Success) {
                        val resp = res.data
                        chunk.forEach { sentUuid ->
                            val extras = resp.accounts[sentUuid]
                            val presence = extras?.toPresence(sentUuid)
                            // A uuid that is absent from the response or has no usable badge is
                            // negative-cached for NEG_TTL_MS.
                            if (presence != null) presenceStore.upsert(presence) else queriedAtMs.put(sentUuid, now)
                        }
                    }
                } catch (ce: CancellationException) {
                    // Rethrown so cancellation propagates instead of being swallowed as a failed
                    // batch.
                    throw ce
                } catch (_: Exception) {
                    // best-effort; treated as no-badge for this batch (no negative-cache here)
                }
            }
        } finally {
            // Runs even on failure or cancellation, otherwise these uuids would stay blocked from
            // every later ensure.
            inFlight.removeAll(toFetch.toSet())
        }
    }

    /** Drop negative-cache entries so previously queried user uuids are queried again on next [ensure]. */
    fun clearNegatives() {
        queriedAtMs.evictAll()
        // tryEmit never suspends, and a signal can be dropped while the single buffer slot is
        // still full.
        _invalidated.tryEmit(Unit)
    }

    private fun AccountExtras.toPresence(chatUuid: String): StoryPresence? {
        val badge = story_badge ?: return null
        if (!badge.has_stories) return null
        // An empty user_id yields no presence, so the uuid gets negative-cached.
        val userId = user_id.takeIf { it.isNotEmpty() } ?: return null
        return StoryPresence(
            authorId = userId,
            chatUuid = chatUuid,
            hasUnseen = badge.has_unseen,
            latestPublishedAtMs = badge.latest_published_at_unix_ms,
            expiresAtMs = badge.expires_at_unix_ms,
            source = PresenceSource.EXTRAS,
        )
    }

    private companion object {
        /**
         * 600,000 ms.
         */
        const val NEG_TTL_MS = 10L * 60L * 1000L // re-query "no stories" users after 10 min
        const val MAX_BATCH = 200
        const val DEDUP_CAP = 2048
    }
}
