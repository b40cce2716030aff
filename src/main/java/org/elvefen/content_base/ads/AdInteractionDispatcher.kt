/*
 * Sends ad impression and click analytics to the backend on the given coroutine scope, retrying
 * with exponential backoff. Impressions are deduplicated per eventId for this instance's lifetime
 * and marked viewed in the inventory before the request is queued, while clicks are not
 * deduplicated. Both paths share one send routine that builds the request, runs the blocking
 * Retrofit call on the IO dispatcher, and logs a warning when every attempt fails.
 */
package org.elvefen.content_base.ads

import android.util.Log
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.elvefen.domain.model.TargetAd
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.models.TargetAnalyticRequest
import retrofit2.Call

private const val TAG = "AdInteraction"

class AdInteractionDispatcher(
    private val api: SocialV2Api,
    private val scope: CoroutineScope,
    private val inventory: AdInventory
) {

    private val firedImpressions: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    fun dispatchImpression(target: TargetAd, postId: Long, durationMs: Long?) {
        if (target.eventId.isEmpty()) return
        // Adding to a set backed by a concurrent map is atomic, so concurrent calls for one
        // eventId fire only once. The id stays recorded even if sending later fails.
        if (!firedImpressions.add(target.eventId)) return
        inventory.markViewed(target.eventId)
        scope.launch {
            send(
                kind = "impression",
                call = api::viewedTarget,
                target = target,
                postId = postId,
                durationMs = durationMs,
                retries = IMPRESSION_RETRIES
            )
        }
    }

    fun dispatchClick(target: TargetAd, postId: Long) {
        if (target.eventId.isEmpty()) return
        scope.launch {
            send(
                kind = "click",
                call = api::clickedTarget,
                target = target,
                postId = postId,
                durationMs = null,
                retries = CLICK_RETRIES
            )
        }
    }

    private suspend fun send(
        kind: String,
        call: (TargetAnalyticRequest) -> Call<ResponseBody>,
        target: TargetAd,
        postId: Long,
        durationMs: Long?,
        retries: Int
    ) {
        val campaignId = target.campaignId.toLongOrNull()
        if (campaignId == null) {
            Log.w(TAG, "$kind skipped: v1 analytics requires numeric campaignId=${target.campaignId}")
            return
        }
        val request = TargetAnalyticRequest(
            campaignId = campaignId,
            postId = postId,
            uuid = target.eventId,
            duration = durationMs?.toInt()
        )
        repeat(retries + 1) { attempt ->
            val ok = withContext(Dispatchers.IO) {
                // Thrown exceptions and unsuccessful responses both count as a failed attempt.
                runCatching { call(request).execute().isSuccessful }.getOrDefault(false)
            }
            // Because repeat is inline, this return leaves send immediately.
            if (ok) return
            // With two retries, this waits 300 ms and then 600 ms between the three attempts, and
            // no wait follows the last one.
            if (attempt < retries) delay(BACKOFF_BASE_MS shl attempt)
        }
        Log.w(TAG, "$kind failed eventId=${target.eventId}")
    }

    companion object {
        private const val IMPRESSION_RETRIES = 2
        private const val CLICK_RETRIES = 2
        private const val BACKOFF_BASE_MS = 300L
    }
}
