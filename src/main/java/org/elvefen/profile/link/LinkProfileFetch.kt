/*
 * Decides when to enqueue LINK social profile fetch jobs and keeps a recipient from being queued
 * twice at once. Public entry points do cheap checks on the caller thread, then move to a
 * background executor. There the recipient is resolved and filtered for self, group, unregistered,
 * missing service id, not-found TTL and, for chat opens, freshness. Surviving ids are claimed in
 * the shared in-flight set before a single or batch fetch job is enqueued. A claimed id stays in
 * that set until markDone removes it, and every path skips it until then. Batch paths release
 * their claims if no batch was flagged as enqueued.
 */
package org.elvefen.profile.link

import androidx.annotation.WorkerThread
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import org.elvefen.jobs.LinkSocialAvatarDownloadJob
import org.elvefen.jobs.LinkSocialProfileBatchFetchJob
import org.elvefen.jobs.LinkSocialProfileFetchJob
import org.signal.core.util.concurrent.SignalExecutors
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.database.model.MessageId
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.jobs.RetrieveProfileJob
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.profiles.AvatarHelper
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.recipients.RecipientId
import org.thoughtcrime.securesms.util.FeatureFlags

/**
 * Entry point for LINK profile fetches.
 *
 * Triggers:
 *  - [ensureIfFirstConversationMessage] when a message is the first one in a one-to-one conversation.
 *  - [ensure] for a single recipient.
 *  - [ensureForChatOpen] when a peer chat is opened, unless the profile was fetched recently.
 *  - [forceEnsure] to refetch a single peer profile, clearing its not-found state.
 *  - [repairMissingLocalAvatars] for recipients missing their LINK-synced avatar file.
 *  - [refreshAfterContactSync] after a contact sync.
 *  - [enqueueRoutineRefreshIfNecessary] to run the periodic batch refresh.
 */
object LinkProfileFetch {

  private val TAG = Log.tag(LinkProfileFetch::class.java)

  /**
   * Passed as the row limit of the routine query, and so the most ids one routine run can enqueue
   * in its single batch.
   */
  private const val ROUTINE_BATCH_SIZE = 50
  /**
   * Minimum gap between routine runs; if the last run was 10 hours ago the call returns at once,
   * and after 13 hours it proceeds.
   */
  private val ROUTINE_INTERVAL_MS = TimeUnit.HOURS.toMillis(12)

  /**
   * Chat-open path: refresh at most once every five minutes.
   */
  private val CHAT_OPEN_REFRESH_INTERVAL_MS = TimeUnit.MINUTES.toMillis(5)

  /** Recipients who already have an enqueued profile fetch */
  private val inFlight: MutableSet<Long> = Collections.synchronizedSet(HashSet())

  @JvmStatic
  fun ensureIfFirstConversationMessage(messageId: MessageId, threadRecipient: Recipient) {
    // Rejects ineligible threads on the caller thread before any database work is scheduled.
    if (threadRecipient.isSelf || threadRecipient.isGroup || threadRecipient.isUnregistered || !threadRecipient.hasServiceId()) return

    SignalExecutors.BOUNDED_IO.execute {
      // A thread id of zero or less means no thread was found for the message; a count other than
      // 1 means this is not the conversation's first message.
      val threadId = SignalDatabase.mmsSms().getThreadId(messageId)
      if (threadId <= 0) return@execute
      if (SignalDatabase.mmsSms().getConversationCount(threadId) != 1) return@execute
      
      Log.i(TAG, "first-conversation-message profile-fetch id=${threadRecipient.id.serialize()} thread=$threadId msg=${messageId.id} mms=${messageId.isMms}")
      // The LINK fetch is gated by the feature flag, but the standard profile retrieval below runs
      // whenever no profile key is known, whatever the flag says.
      if (FeatureFlags.linkProfileSource()) {
        ensure(threadRecipient.id)
      }
      
      if (threadRecipient.profileKey == null) {
        ApplicationDependencies.getJobManager().add(RetrieveProfileJob.forRecipient(threadRecipient.id))
      }
    }
  }

  @JvmStatic
  fun ensure(id: RecipientId) {
    if (!FeatureFlags.linkProfileSource()) {
      Log.d(TAG, "ensure-skip id=${id.serialize()} cause=feature-disabled")
      return
    }
    if (id == RecipientId.UNKNOWN) {
      Log.d(TAG, "ensure-skip id=UNKNOWN cause=unknown-id")
      return
    }
    // Only a fast pre-check. The binding claim is the inFlight.add inside
    // runEligibilityCheckThenEnqueue, because another thread may claim the id between here and
    // there.
    if (inFlight.contains(id.toLong())) {
      Log.d(TAG, "ensure-skip id=${id.serialize()} cause=in-flight")
      return
    }

    // The default minRefreshIntervalMs of 0 turns off the freshness check, so ensure refetches
    // regardless of how recent the last fetch was.
    SignalExecutors.BOUNDED.execute { runEligibilityCheckThenEnqueue(id) }
  }

  @JvmStatic
  fun ensureForChatOpen(id: RecipientId) {
    if (!FeatureFlags.linkProfileSource()) {
      Log.d(TAG, "chat-open-ensure-skip id=${id.serialize()} cause=feature-disabled")
      return
    }
    if (id == RecipientId.UNKNOWN) {
      Log.d(TAG, "chat-open-ensure-skip id=UNKNOWN cause=unknown-id")
      return
    }
    if (inFlight.contains(id.toLong())) {
      Log.d(TAG, "chat-open-ensure-skip id=${id.serialize()} cause=in-flight")
      return
    }

    // With a 5-minute interval, a recipient last fetched 3 minutes ago is skipped, while one
    // fetched 6 minutes ago is enqueued.
    SignalExecutors.BOUNDED.execute {
      runEligibilityCheckThenEnqueue(
        id = id,
        minRefreshIntervalMs = CHAT_OPEN_REFRESH_INTERVAL_MS,
        source = "chat-open"
      )
    }
  }

  @JvmStatic
  fun forceEnsure(id: RecipientId) {
    if (!FeatureFlags.linkProfileSource()) {
      Log.d(TAG, "force-ensure-skip id=${id.serialize()} cause=feature-disabled")
      return
    }
    if (id == RecipientId.UNKNOWN) {
      Log.d(TAG, "force-ensure-skip id=UNKNOWN cause=unknown-id")
      return
    }

    // Clearing the not-found record first means the TTL no longer blocks this recipient on later
    // paths. This path skips the self, group and service-id checks and enqueues directly.
    SignalStore.misc().clearLinkProfileNotFound(id.serialize())
    SignalExecutors.BOUNDED.execute {
      // add returns false when the id is already claimed, so at most one forced job is queued per
      // claim.
      if (inFlight.add(id.toLong())) {
        Log.i(TAG, "force-ensure-enqueue id=${id.serialize()}")
        ApplicationDependencies.getJobManager().add(LinkSocialProfileFetchJob(id))
      } else {
        Log.d(TAG, "force-ensure-skip id=${id.serialize()} cause=in-flight")
      }
    }
  }

  @JvmStatic
  fun markDone(id: RecipientId) {
    // Releases the claim taken by the ensure or batch paths; until it runs, every entry point
    // skips this id.
    inFlight.remove(id.toLong())
  }

  @JvmStatic
  fun repairMissingLocalAvatars(ids: Collection<RecipientId>) {
    if (!FeatureFlags.linkProfileSource() || ids.isEmpty()) {
      return
    }

    SignalExecutors.BOUNDED.execute {
      var enqueued = 0
      for (id in ids) {
        val recipient = Recipient.resolved(id)
        val avatarMediaId = recipient.profileAvatar
        // Only recipients that have a profile avatar media id can be repaired, since that id is
        // what the download job is given.
        if (recipient.isSelf || recipient.isGroup || recipient.isUnregistered || avatarMediaId.isNullOrBlank()) {
          continue
        }
        // The download is queued only when no local avatar file exists. This path takes no
        // inFlight claim, so duplicates are not filtered here.
        if (!AvatarHelper.hasAvatar(ApplicationDependencies.getApplication(), id)) {
          ApplicationDependencies.getJobManager().add(LinkSocialAvatarDownloadJob(id, avatarMediaId))
          enqueued++
          Log.i(TAG, "avatar-repair-enqueue id=${id.serialize()} cause=local-missing")
        }
      }
      if (enqueued > 0) {
        Log.i(TAG, "avatar-repair enqueued=$enqueued checked=${ids.size}")
      }
    }
  }

  @JvmStatic
  fun refreshAfterContactSync(ids: Collection<RecipientId>) {
    if (!FeatureFlags.linkProfileSource() || ids.isEmpty()) {
      return
    }

    SignalExecutors.BOUNDED.execute {
      // Keys claimed during this run, kept so they can be released if no batch ends up flagged as
      // enqueued.
      val enqueuedInFlight = ArrayList<Long>()
      var enqueuedBatches = false
      try {
        val now = System.currentTimeMillis()
        var skipped = 0
        var skippedIneligible = 0
        var skippedNoServiceId = 0
        var skippedNotFoundTtl = 0
        var skippedAlreadyCached = 0
        var skippedInFlight = 0
        // Filters run in order, and each rejection bumps the total skip count plus one specific
        // counter for the log line.
        val candidates = Recipient.resolvedList(ids).mapNotNull { recipient ->
          val id = recipient.id
          if (recipient.isSelf || recipient.isGroup || recipient.isUnregistered) {
            skipped++
            skippedIneligible++
            return@mapNotNull null
          }
          if (!recipient.hasServiceId()) {
            skipped++
            skippedNoServiceId++
            return@mapNotNull null
          }
          // The stored value is a timestamp, and the recipient is skipped while the current time
          // is before it.
          if (now < SignalStore.misc().getLinkProfileNotFoundUntil(id.serialize())) {
            skipped++
            skippedNotFoundTtl++
            return@mapNotNull null
          }

          val hasAvatar = AvatarHelper.hasAvatar(ApplicationDependencies.getApplication(), id)
          val avatarMediaId = recipient.profileAvatar
          // A skip needs both a media id and a local file; a recipient with no media id is still
          // fetched, so a newly set avatar can be picked up.
          if (!avatarMediaId.isNullOrBlank() && hasAvatar) {
            skipped++
            skippedAlreadyCached++
            return@mapNotNull null
          }

          val key = id.toLong()
          // The claim happens inside the filter, so an id already claimed elsewhere counts as
          // skippedInFlight and is not batched.
          if (!inFlight.add(key)) {
            skipped++
            skippedInFlight++
            return@mapNotNull null
          }

          enqueuedInFlight += key
          id
        }

        if (candidates.isNotEmpty()) {
          // Splits candidates into jobs of at most 200; for example, 450 candidates give batches
          // of 200, 200 and 50.
          val batches = candidates.chunked(200)
          batches.forEach { batch ->
            ApplicationDependencies.getJobManager().add(LinkSocialProfileBatchFetchJob(batch))
          }
          enqueuedBatches = true
          Log.i(TAG, "contact-sync-social-refresh: enqueued=${candidates.size} checked=${ids.size} batches=${batches.size} skipped=$skipped skippedIneligible=$skippedIneligible skippedNoServiceId=$skippedNoServiceId skippedNotFoundTtl=$skippedNotFoundTtl skippedAlreadyCached=$skippedAlreadyCached skippedInFlight=$skippedInFlight")
        } else {
          Log.i(TAG, "contact-sync-social-refresh: nothing-eligible checked=${ids.size} skipped=$skipped skippedIneligible=$skippedIneligible skippedNoServiceId=$skippedNoServiceId skippedNotFoundTtl=$skippedNotFoundTtl skippedAlreadyCached=$skippedAlreadyCached skippedInFlight=$skippedInFlight")
        }
      } catch (e: Throwable) {
        Log.w(TAG, "contact-sync-social-refresh-failed checked=${ids.size}", e)
      } finally {
        // When no batch was flagged, either because nothing was eligible or because an exception
        // came first, the claims made here are returned so those ids are not blocked.
        if (!enqueuedBatches) {
          enqueuedInFlight.forEach { inFlight.remove(it) }
        }
      }
    }
  }

  @JvmStatic
  fun enqueueRoutineRefreshIfNecessary() {
    if (!FeatureFlags.linkProfileSource()) {
      return
    }

    val lastRun = SignalStore.misc().linkProfileLastRoutineRefresh
    val now = System.currentTimeMillis()
    // A lastRun of 0 means no recorded run, so the interval check is bypassed.
    if (lastRun > 0 && now - lastRun < ROUTINE_INTERVAL_MS) {
      return
    }

    SignalExecutors.BOUNDED.execute {
      var enqueuedBatch = false
      val enqueuedInFlight = mutableListOf<Long>()

      try {
        // Passes two cutoffs, 30 days and 1 day before now, plus the batch size as the limit.
        val ids = SignalDatabase.recipients().getRecipientsForRoutineProfileFetch(
          now - TimeUnit.DAYS.toMillis(30),
          now - TimeUnit.DAYS.toMillis(1),
          ROUTINE_BATCH_SIZE
        )

        if (ids.isEmpty()) {
          Log.i(TAG, "routine-refresh: nothing-to-do")
        } else {
          val eligible = Recipient.resolvedList(ids)
            .mapNotNull { recipient ->
              val id = recipient.id
              if (recipient.isSelf || recipient.isGroup || recipient.isUnregistered || !recipient.hasServiceId()) {
                return@mapNotNull null
              }
              if (now < SignalStore.misc().getLinkProfileNotFoundUntil(id.serialize())) {
                return@mapNotNull null
              }

              val key = id.toLong()
              if (!inFlight.add(key)) {
                return@mapNotNull null
              }

              enqueuedInFlight += key
              id
            }

          if (eligible.isEmpty()) {
            Log.i(TAG, "routine-refresh: nothing-eligible of=${ids.size}")
          } else {
            // A single job is enough because the query returns at most ROUTINE_BATCH_SIZE ids.
            ApplicationDependencies.getJobManager().add(LinkSocialProfileBatchFetchJob(eligible))
            enqueuedBatch = true
            Log.i(TAG, "routine-refresh: enqueued-batch=${eligible.size} of=${ids.size}")
          }
        }

        // Recorded even when nothing was eligible, so the next run waits the full interval; it is
        // not recorded if an exception was thrown earlier.
        SignalStore.misc().linkProfileLastRoutineRefresh = now
      } catch (e: Throwable) {
        Log.w(TAG, "routine-refresh-failed", e)
      } finally {
        // Releases claims whenever the batch was not enqueued, matching the contact-sync rollback.
        if (!enqueuedBatch) {
          enqueuedInFlight.forEach { inFlight.remove(it) }
        }
      }
    }
  }

  /**
   * Shared worker for ensure and ensureForChatOpen. It runs the checks in order, cheapest state
   * first, and claims the id only after every check has passed.
   */
  @WorkerThread
  private fun runEligibilityCheckThenEnqueue(
    id: RecipientId,
    minRefreshIntervalMs: Long = 0L,
    source: String = "ensure"
  ) {
    val key = id.toLong()
    var enqueued = false
    try {
      val recipient = Recipient.resolved(id)
      if (recipient.isSelf || recipient.isGroup || recipient.isUnregistered) {
        Log.d(TAG, "$source-skip id=${id.serialize()} cause=ineligible self=${recipient.isSelf} group=${recipient.isGroup} unregistered=${recipient.isUnregistered}")
        return
      }
      if (!recipient.hasServiceId()) {
        Log.d(TAG, "$source-skip id=${id.serialize()} cause=no-service-id")
        return
      }

      val now = System.currentTimeMillis()
      val notFoundUntil = SignalStore.misc().getLinkProfileNotFoundUntil(id.serialize())
      if (now < notFoundUntil) {
        Log.d(TAG, "$source-skip id=${id.serialize()} cause=not-found-ttl until=$notFoundUntil")
        return
      }

      // Freshness applies only when a positive interval is given and the recipient has a recorded
      // fetch time; a value of 0 means no fetch is on record and never blocks.
      if (minRefreshIntervalMs > 0L && recipient.lastProfileFetchTime > 0L) {
        val age = now - recipient.lastProfileFetchTime
        if (age < minRefreshIntervalMs) {
          Log.d(TAG, "$source-skip id=${id.serialize()} cause=fresh age_ms=$age")
          return
        }
      }

      // The binding claim: if another path won the race after the caller's pre-check, this enqueue
      // is dropped.
      if (!inFlight.add(key)) {
        Log.d(TAG, "$source-skip id=${id.serialize()} cause=in-flight-after-check")
        return
      }
      enqueued = true
      Log.i(TAG, "$source-enqueue id=${id.serialize()} uuid=${recipient.serviceId.orElse(null)}")
      ApplicationDependencies.getJobManager().add(LinkSocialProfileFetchJob(id))
    } catch (e: Throwable) {
      // Logging sits in try so the finally still releases the claim if this attempt took one, even
      // when logging itself throws.
      try {
        Log.w(TAG, "$source-failed id=${id.serialize()}", e)
      } finally {
        if (enqueued) {
          inFlight.remove(key)
        }
      }
    }
  }
}
