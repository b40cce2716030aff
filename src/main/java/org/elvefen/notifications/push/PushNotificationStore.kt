/*
 * Keeps the owning account under a fixed key, and each claimed push ID mapped to its claim time,
 * in one SharedPreferences file. Methods are synchronized on the instance so checks and edits do
 * not interleave. A failed commit in changeAccount or claim throws IOException.
 */
package org.elvefen.notifications.push

import android.content.SharedPreferences
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Durably tracks just the v2 IDs displayed by the latest authenticated account. */
internal class PushNotificationStore(
  private val prefs: SharedPreferences,
  private val clock: () -> Long = System::currentTimeMillis
) {
  // Switching accounts clears every stored ID and returns the previous owner's IDs.
  @Synchronized
  fun changeAccount(account: String?): Pair<String, List<String>>? {
    val previous = prefs.getString(OWNER, null)
    if (previous == account) return null
    // Gathered before clear() removes them, and only keys that are canonical push IDs are kept.
    val ids = prefs.all.keys.filter { canonicalPushId(it) != null }
    if (!prefs.edit().clear().putString(OWNER, account).commit()) throw IOException("Cannot persist push account")
    return previous?.let { it to ids }
  }

  @Synchronized
  fun handled(account: String, id: String) = prefs.getString(OWNER, null) == account && prefs.contains(id)

  @Synchronized
  fun claim(account: String, id: String): Boolean {
    // Rejects pushes for another account and IDs already stored, so each ID is claimed at most
    // once per owner.
    if (prefs.getString(OWNER, null) != account || handled(account, id)) return false
    val edit = prefs.edit()
    val cutoff = clock() - RETENTION_MS
    // Drops entries with Long values older than 35 days in the same commit as the new claim.
    prefs.all.forEach { (key, value) ->
      if (key != OWNER && value is Long && value < cutoff) edit.remove(key)
    }
    if (!edit.putLong(id, clock()).commit()) throw IOException("Cannot persist push delivery")
    return true
  }

  @Synchronized
  fun release(account: String, id: String) {
    if (prefs.getString(OWNER, null) == account) prefs.edit().remove(id).commit()
  }

  companion object {
    private const val OWNER = "account"
    private val RETENTION_MS = TimeUnit.DAYS.toMillis(35)
  }
}
