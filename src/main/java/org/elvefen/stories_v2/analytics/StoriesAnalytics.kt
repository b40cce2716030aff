/*
 * Builds story analytics events and hands them to a sink, by default EventsLogger. A
 * StoryAnalyticsSnapshot records membership and account key at one moment. The send method copies
 * membership and access from it, adds typed parameters and passes the map under the event's wire
 * name. Callers may snapshot early and send later; premium and audienceChanged wrap send.
 */
package org.elvefen.stories_v2.analytics

import org.elvefen.domain.stories.model.StoryAudienceScope
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.request.models.MembershipType
import org.elvefen.utils.EventsLogger
import org.thoughtcrime.securesms.keyvalue.SignalStore

/**
 * Single dispatcher for story-product analytics.
 *
 * Events are dropped when the current account no longer matches the snapshot's account,
 * and failures in providers or the sink never propagate to callers.
 */
class StoriesAnalytics internal constructor(
  private val membershipProvider: () -> List<MembershipType>,
  private val accountProvider: () -> String? = ::currentAccountKey,
  private val sink: (String, Map<String, Any>) -> Unit = { name, params ->
    EventsLogger.sendEvent(name, params)
  },
) {

  // Reads membership from the repository, treating a null list as empty; account key and sink keep
  // their defaults.
  constructor(repository: ProfileRepository) : this({ repository.getMembershipTypes().orEmpty() })

  fun snapshot(): StoryAnalyticsSnapshot = StoryAnalyticsSnapshot.from(
    types = runCatching(membershipProvider).getOrNull(),
    accountKey = runCatching(accountProvider).getOrNull(),
  )

  // Takes a fresh snapshot, so the account check only drops the event if the key changes between
  // the two reads.
  fun send(event: StoryAnalyticsEvent, vararg params: Pair<String, Any?>) {
    runCatching { send(snapshot(), event, *params) }
  }

  fun send(
    snapshot: StoryAnalyticsSnapshot,
    event: StoryAnalyticsEvent,
    vararg params: Pair<String, Any?>,
  ) {
    // If the current account cannot be read, the event is dropped.
    val currentAccountKey = runCatching(accountProvider).getOrElse { return }
    if (snapshot.accountKey != currentAccountKey) return

    // Insertion order puts fixed fields first; a param with the same key overwrites one of them.
    val data = linkedMapOf<String, Any>("schema_version" to 1L, "membership" to snapshot.membership)
    snapshot.hasAccess?.let { data["has_access"] = if (it) 1L else 0L }
    // Ints become Longs and Booleans 1 or 0; nulls and other types, such as Float, are silently
    // left out.
    params.forEach { (key, value) ->
      when (value) {
        null -> Unit
        is Int -> data[key] = value.toLong()
        is Long -> data[key] = value
        is Double -> data[key] = value
        is Boolean -> data[key] = if (value) 1L else 0L
        is String -> data[key] = value
        else -> Unit
      }
    }
    runCatching { sink(event.wireName, data) }
  }

  fun premium(feature: String, entryPoint: String, target: String, vararg params: Pair<String, Any?>) {
    send(
      StoryAnalyticsEvent.PREMIUM_CLICK,
      "feature" to feature,
      "entry_point" to entryPoint,
      "target" to target,
      *params,
    )
  }

  fun audienceChanged(previous: StoryAudienceScope, current: StoryAudienceScope) {
    if (previous == current) return
    send(
      StoryAnalyticsEvent.AUDIENCE_CHANGED,
      "previous_scope" to previous.analyticsValue(),
      "audience_scope" to current.analyticsValue(),
    )
  }

  companion object {
    /**
     * Null when the account is not registered or reading it fails.
     */
    internal fun currentAccountKey(): String? = runCatching {
      SignalStore.account().takeIf { it.isRegistered }?.aci?.toString()
    }.getOrNull()

    /** Maps a count to a coarse analytics bucket instead of the exact value. */
    fun bucket(count: Int?): String = when {
      // For example, 7 gives "4_10", 51 gives "51_plus" and -2 gives "unknown".
      count == null || count < 0 -> "unknown"
      count == 0 -> "0"
      count <= 3 -> "1_3"
      count <= 10 -> "4_10"
      count <= 50 -> "11_50"
      else -> "51_plus"
    }
  }
}

/**
 * The when is exhaustive, so a new scope needs a case here.
 */
fun StoryAudienceScope.analyticsValue(): String = when (this) {
  StoryAudienceScope.PUBLIC -> "public"
  StoryAudienceScope.FOLLOWERS -> "followers"
  StoryAudienceScope.CONTACTS -> "contacts"
  StoryAudienceScope.LIST -> "list"
  StoryAudienceScope.SELECTED -> "selected"
}
