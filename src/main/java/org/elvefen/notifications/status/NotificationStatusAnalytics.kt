/*
 * Pushes notification status to analytics. User properties are set on every record call, but a
 * state-changed event is sent only when the account or fingerprint differs from the pair stored in
 * preferences.
 */
package org.elvefen.notifications.status

import android.content.SharedPreferences

class NotificationStatusAnalytics(
  private val preferences: SharedPreferences,
  private val setProperties: (Map<String, String>) -> Unit,
  private val sendEvent: (String, Map<String, Any>) -> Unit
) {
  fun record(status: MessageNotificationStatus, account: String?) {
    // Clearing the stored pair without an account means the next recorded account always emits an
    // event.
    if (account == null) {
      preferences.edit().remove(ACCOUNT).remove(SNAPSHOT).apply()
      return
    }

    setProperties(status.userProperties())

    val snapshot = status.fingerprint()
    // This is also true on first use, when nothing is stored yet.
    val notificationsChanged = preferences.getString(ACCOUNT, null) != account || preferences.getString(SNAPSHOT, null) != snapshot
    if (notificationsChanged.not()) return

    sendEvent(STATE_CHANGED, status.eventParams())
    // The pair is stored only after sendEvent returns, so if sending throws, the next call tries
    // again.
    preferences.edit()
      .putString(ACCOUNT, account)
      .putString(SNAPSHOT, snapshot)
      .apply()
  }

  fun action(status: MessageNotificationStatus, event: String, target: String?) {
    // Banner-shown events are dropped when the status no longer calls for a banner.
    if (event == BANNER_SHOWN && !status.needsBanner) return

    // The "target" key is added only when a target is given.
    sendEvent(event, status.eventParams() + mapOf("source" to "chat_list") + target?.let { mapOf("target" to it) }.orEmpty())
  }

  companion object {
    const val ENABLE_CLICKED = "notification_enable_clicked"
    const val BANNER_SHOWN = "notification_banner_shown"
    const val BANNER_SNOOZED = "notification_banner_snoozed"
    const val STATE_CHANGED = "notification_state_changed"

    private const val ACCOUNT = "account"
    private const val SNAPSHOT = "snapshot"
  }
}
