/*
 * Fetches account cards from a directory service through SocialApi and applies them to local
 * recipients with LinkProfileApply, blocking the calling worker thread. The single and batch paths
 * apply the same gates in the same order: the feature flag, recipient eligibility, a non-blank
 * service id, and a per-recipient not-found deadline kept in SignalStore. A missing card or an
 * HTTP 404 pushes that deadline seven days ahead, and a successful apply clears it. A third path
 * looks up a user by a raw uuid string, applies the returned data and resolves it to a
 * RecipientId, turning any exception into null.
 */
package org.elvefen.profile.link

import androidx.annotation.WorkerThread
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.java.KoinJavaComponent
import org.elvefen.request.api.SocialApi
import org.elvefen.request.proto.GetAccountCardByUuid
import org.elvefen.request.proto.GetAccountCards
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.recipients.RecipientId
import org.thoughtcrime.securesms.util.FeatureFlags
import retrofit2.HttpException

/**
 * Reaches out to Link backend directory and applies the returned account card to an
 * existing Signal recipient.
 */
class LinkRecipientProfileRepository(
  private val socialApi: SocialApi = KoinJavaComponent.get(SocialApi::class.java)
) {

  companion object {
    private val TAG = Log.tag(LinkRecipientProfileRepository::class.java)
    /**
     * Checked against the eligible uuids after filtering, not the raw input. For example, 250 ids
     * with 60 filtered out leaves 190 and passes. Callers must split larger lists, because the
     * batch method throws IllegalArgumentException instead of splitting them.
     */
    const val BATCH_SIZE_LIMIT = 200

    // Negative cache TTL for recipients that the directory has no card for.
    private val NOT_FOUND_TTL_MS = TimeUnit.DAYS.toMillis(7)
    /**
     * Content type for the serialized GetAccountCards request body sent by the batch path.
     */
    private val PROTO_MEDIA_TYPE = "application/x-protobuf".toMediaType()
  }

  /**
   * Skipped means no network call was made. NotFound means the not-found deadline has just been
   * set.
   */
  sealed class Result {
    object Ok : Result()
    object NotFound : Result()
    object Skipped : Result()
  }

  /**
   * The skipped count adds the ineligible, no-uuid and not-found-deadline cases together.
   */
  data class BatchResult(val ok: Int, val notFound: Int, val skipped: Int)

  @WorkerThread
  fun fetchAndApplyBlocking(id: RecipientId): Result {
    if (!FeatureFlags.linkProfileSource()) {
      Log.i(TAG, "disabled id=${id.serialize()}")
      return Result.Skipped
    }
    val recipient = Recipient.resolved(id)
    if (recipient.isSelf || recipient.isGroup || recipient.isUnregistered) {
      Log.d(TAG, "skip-ineligible id=${id.serialize()}")
      return Result.Skipped
    }
    val uuid = recipient.serviceId.orElse(null)?.toString()
    if (uuid.isNullOrBlank()) {
      Log.d(TAG, "skip-no-uuid id=${id.serialize()}")
      return Result.Skipped
    }
    /**
     * The stored value is an absolute deadline in milliseconds. The fetch goes ahead only once the
     * current time has reached it.
     */
    if (System.currentTimeMillis() < SignalStore.misc().getLinkProfileNotFoundUntil(id.serialize())) {
      Log.d(TAG, "skip-not-found-ttl id=${id.serialize()}")
      return Result.Skipped
    }

    return try {
      // runBlocking turns the suspend call into a blocking one, and use closes the body once its
      // bytes are read.
      val response = runBlocking {
        socialApi.getAccountCard(uuid).use { body ->
          GetAccountCardByUuid.Response.parseFrom(body.bytes())
        }
      }
      // A successful response without a card is treated the same as a 404.
      if (!response.hasCard()) {
        markNotFound(id)
        Log.i(TAG, "not-found id=${id.serialize()} cause=missing-card")
        return Result.NotFound
      }
      val card = response.card
      Log.i(TAG, "card-fetched id=${id.serialize()} uuid=$uuid hasCard=true hasAvatarSizes=${card.hasAvatarSizes()}")
      LinkProfileApply.apply(id, card)
      SignalStore.misc().clearLinkProfileNotFound(id.serialize())
      Result.Ok
    } catch (e: HttpException) {
      if (e.code() == 404) {
        markNotFound(id)
        Log.i(TAG, "not-found id=${id.serialize()} http=404")
        Result.NotFound
      } else {
        // Other HTTP codes, and any non-HTTP exception, reach the caller without setting a
        // deadline, so the next call retries.
        throw e
      }
    }
  }

  @WorkerThread
  fun fetchAndApplyBatchBlocking(ids: List<RecipientId>): BatchResult {
    if (!FeatureFlags.linkProfileSource()) {
      Log.i(TAG, "batch-disabled count=${ids.size}")
      return BatchResult(0, 0, ids.size)
    }
    // This check comes after the flag check, so an empty list gives (0, 0, 0) only when the flag
    // is on.
    if (ids.isEmpty()) return BatchResult(0, 0, 0)
    // A single timestamp is used for every deadline check and for markProfilesFetched.
    val now = System.currentTimeMillis()
    var skippedIneligible = 0
    var skippedNoUuid = 0
    var skippedNotFoundTtl = 0

    // Resolve eligible ids and their UUIDs, dropping anything we already know is not in the directory.
    val eligible = LinkedHashMap<String, RecipientId>(ids.size)
    ids.forEach { id ->
      val recipient = Recipient.resolved(id)
      if (recipient.isSelf || recipient.isGroup || recipient.isUnregistered) {
        skippedIneligible++
        return@forEach
      }
      val uuid = recipient.serviceId.orElse(null)?.toString()
      if (uuid.isNullOrBlank()) {
        skippedNoUuid++
        return@forEach
      }
      if (now < SignalStore.misc().getLinkProfileNotFoundUntil(id.serialize())) {
        skippedNotFoundTtl++
        return@forEach
      }
      // Entries are keyed by uuid, so a repeated id, or two ids with the same uuid, collapse into
      // one entry and the later id wins. The dropped entry is counted nowhere, so the totals can
      // add up to less than ids.size.
      eligible[uuid] = id
    }

    if (eligible.isEmpty()) {
      return BatchResult(0, 0, skippedIneligible + skippedNoUuid + skippedNotFoundTtl)
    }
    require(eligible.size <= BATCH_SIZE_LIMIT) {
      "batch size ${eligible.size} exceeds backend limit $BATCH_SIZE_LIMIT"
    }

    val requestBytes = GetAccountCards.Request.newBuilder().addAllUuids(eligible.keys).build().toByteArray()
    val requestBody = requestBytes.toRequestBody(PROTO_MEDIA_TYPE)

    val cards = runBlocking {
      socialApi.getAccountCardsBatch(requestBody).use { body ->
        GetAccountCards.Response.parseFrom(body.bytes()).cardsMap
      }
    }
    // Used only in the log line below; it does not change what is applied.
    val cardsWithAvatar = cards.values.count { card ->
      card.hasAvatarSizes() && (
        (card.avatarSizes.hasLarge() && card.avatarSizes.large.url.isNotBlank()) ||
          (card.avatarSizes.hasOriginal() && card.avatarSizes.original.url.isNotBlank()) ||
          (card.avatarSizes.hasSmall() && card.avatarSizes.small.url.isNotBlank()) ||
          (card.avatarSizes.hasBlur() && card.avatarSizes.blur.url.isNotBlank())
        )
    }

    // Apply returned cards; recipients without a card are marked not-found and as fetched.
    var ok = 0
    var notFound = 0
    // Any requested uuid missing from cardsMap counts as not found. Unlike the single path, it is
    // also marked as fetched with the shared timestamp.
    eligible.forEach { (uuid, id) ->
      val card = cards[uuid]
      if (card != null) {
        LinkProfileApply.apply(id, card)
        SignalStore.misc().clearLinkProfileNotFound(id.serialize())
        ok++
      } else {
        markNotFound(id)
        SignalDatabase.recipients.markProfilesFetched(setOf(id), now)
        notFound++
      }
    }
    Log.i(
      TAG,
      "batch ok=$ok not_found=$notFound skipped=${skippedIneligible + skippedNoUuid + skippedNotFoundTtl} " +
        "requested=${eligible.size} cards=${cards.size} cardsWithAvatar=$cardsWithAvatar " +
        "skippedIneligible=$skippedIneligible skippedNoUuid=$skippedNoUuid skippedNotFoundTtl=$skippedNotFoundTtl"
    )
    return BatchResult(ok, notFound, skippedIneligible + skippedNoUuid + skippedNotFoundTtl)
  }

  private fun markNotFound(id: RecipientId) {
    // Sets the deadline to now plus seven days. Both fetch paths skip the recipient until that
    // time passes.
    SignalStore.misc().setLinkProfileNotFoundUntil(id.serialize(), System.currentTimeMillis() + NOT_FOUND_TTL_MS)
  }

  @WorkerThread
  fun fetchApplyAndResolveBlocking(uuid: String): RecipientId? {
    if (!FeatureFlags.linkProfileSource()) return null
    if (uuid.isBlank()) return null
    return try {
      val startedAt = System.currentTimeMillis()
      // The response is an envelope with success, data and error fields rather than a raw body.
      val response = runBlocking { socialApi.getUserByUuid(uuid) }
      val data = response.data
      if (data == null || !response.success) {
        Log.i(TAG, "deep-link-not-found errorCode=${response.error?.code}")
        return null
      }
      val id = LinkProfileApply.applyAndResolve(data)
      Log.i(TAG, "deep-link-resolved id=${id.serialize()} took_ms=${System.currentTimeMillis() - startedAt}")
      // An UNKNOWN result from applyAndResolve is reported as null, just like a failed lookup.
      id.takeIf { it != RecipientId.UNKNOWN }
    } catch (e: Exception) {
      // Every exception, HttpException included, ends here. Only the exception's class name is
      // logged.
      Log.w(TAG, "deep-link-error kind=${e.javaClass.simpleName}")
      null
    }
  }
}
