/*
 * Entry points that read notification status and report it. refresh queues observe on
 * SignalExecutors.SERIAL. The three action methods queue a task that records the current state and
 * then sends the action event. The account is read before and after the status read, and recording
 * is skipped if it changed in between. Failures inside analytics are logged and swallowed.
 */
package org.elvefen.notifications.status

import android.content.Context
import androidx.annotation.WorkerThread
import com.google.firebase.analytics.FirebaseAnalytics
import org.elvefen.utils.EventsLogger
import org.signal.core.util.concurrent.SignalExecutors
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.keyvalue.AccountValues
import org.thoughtcrime.securesms.keyvalue.SignalStore

object NotificationStatusMonitor {
  private const val TAG = "NotificationStatusMonitor"
  private const val PREFERENCES = "notification_status_analytics"

  @JvmStatic
  fun refresh(context: Context) {
    // Only the application context is captured by the queued task.
    val application = context.applicationContext
    SignalExecutors.SERIAL.execute { observe(application) }
  }

  @JvmStatic
  @WorkerThread
  fun observe(context: Context): MessageNotificationStatus {
    val account = currentAccount()
    val status = MessageNotificationStatus.read(context)
    // The status is returned even when recording is skipped. A null account here clears the stored
    // snapshot.
    if (account == currentAccount()) safely(context) { it.record(status, account) }
    return status
  }

  @JvmStatic
  fun bannerShown(context: Context) = action(context, NotificationStatusAnalytics.BANNER_SHOWN, null)

  @JvmStatic
  fun enableClicked(context: Context, target: MessageNotificationStatus.SettingsTarget) =
    action(context, NotificationStatusAnalytics.ENABLE_CLICKED, target.wireValue)

  @JvmStatic
  fun bannerSnoozed(context: Context) = action(context, NotificationStatusAnalytics.BANNER_SNOOZED, null)

  private fun action(context: Context, event: String, target: String?) {
    val application = context.applicationContext
    // With no registered account, nothing is queued.
    val account = currentAccount() ?: return
    SignalExecutors.SERIAL.execute {
      // The account is checked before and after the read, so a status is never attributed to an
      // account that changed meanwhile.
      if (account != currentAccount()) return@execute
      val status = MessageNotificationStatus.read(application)
      if (account != currentAccount()) return@execute
      safely(application) { analytics ->
        analytics.record(status, account)
        analytics.action(status, event, target)
      }
    }
  }

  /**
   * A fresh instance is built for each call, and FirebaseAnalytics is looked up on every property
   * push.
   */
  private fun analytics(context: Context) = NotificationStatusAnalytics(
    preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE),
    setProperties = { properties ->
      val instance = FirebaseAnalytics.getInstance(context)
      properties.forEach { (name, value) -> instance.setUserProperty(name, value) }
    },
    sendEvent = EventsLogger::sendEvent
  )

  private fun currentAccount(): String? {
    val values: AccountValues = SignalStore.account()
    // Returns null when the account is not registered, otherwise the ACI as a string.
    return values.takeIf { it.isRegistered }?.aci?.toString()
  }

  /**
   * Catches exceptions both from building the analytics object and from the block.
   */
  private inline fun safely(context: Context, block: (NotificationStatusAnalytics) -> Unit) {
    try {
      block(analytics(context))
    } catch (e: Exception) {
      Log.w(TAG, "Unable to record notification status", e)
    }
  }
}
