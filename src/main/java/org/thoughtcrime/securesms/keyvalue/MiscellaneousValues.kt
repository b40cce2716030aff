package org.thoughtcrime.securesms.keyvalue

import androidx.core.content.edit

/** Bookkeeping of the linked social profiles: not-found marks and the last routine refresh (part of [SignalStore]). */
object MiscellaneousValues {

  private const val KEY_LINK_PROFILE_NOT_FOUND_PREFIX = "misc.link_profile_not_found_until."
  private const val KEY_LINK_PROFILE_LAST_ROUTINE_REFRESH = "misc.link_profile_last_routine_refresh"

  /** Time until which the recipient (by serialized id) is known to have no linked profile; 0 if none. */
  fun getLinkProfileNotFoundUntil(recipientId: String): Long =
    SignalStore.prefs().getLong(KEY_LINK_PROFILE_NOT_FOUND_PREFIX + recipientId, 0L)

  fun setLinkProfileNotFoundUntil(recipientId: String, until: Long) =
    SignalStore.prefs().edit { putLong(KEY_LINK_PROFILE_NOT_FOUND_PREFIX + recipientId, until) }

  fun clearLinkProfileNotFound(recipientId: String) =
    SignalStore.prefs().edit { remove(KEY_LINK_PROFILE_NOT_FOUND_PREFIX + recipientId) }

  var linkProfileLastRoutineRefresh: Long
    get() = SignalStore.prefs().getLong(KEY_LINK_PROFILE_LAST_ROUTINE_REFRESH, 0L)
    set(value) = SignalStore.prefs().edit { putLong(KEY_LINK_PROFILE_LAST_ROUTINE_REFRESH, value) }
}
