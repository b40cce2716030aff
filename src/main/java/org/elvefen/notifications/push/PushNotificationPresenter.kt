/*
 * Posts and cancels the system notification for a validated v2 push. canShow checks the runtime
 * permission and app-wide enablement. On O and later it also checks the channel's importance, and
 * on P and later whether the channel's group is blocked. show builds a notification that opens
 * MainActivity with a deep link for the account and push. Both methods pick a stories or deep-link
 * channel from the push's destination. Every notification shares one fixed ID with a tag made from
 * the account and push ID, so each pair holds at most one notification and cancel can find it.
 */
package org.elvefen.notifications.push

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.elvefen.notifications.NotificationUtil
import org.thoughtcrime.securesms.MainActivity
import org.thoughtcrime.securesms.R

internal class PushNotificationPresenter(private val context: Context) {
  private val manager = NotificationManagerCompat.from(context)

  fun canShow(push: ValidatedPush): Boolean {
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      return false
    }
    if (!manager.areNotificationsEnabled()) return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val system = context.getSystemService(NotificationManager::class.java)!!
      // The value returned by channel creation is used as the ID to look up, and a null channel is
      // still treated as showable.
      val channel = system.getNotificationChannel(
        NotificationUtil.createNotificationChannel(context, system, channelType(push))
      )
      if (channel?.importance == NotificationManager.IMPORTANCE_NONE) return false
      if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
        channel?.group?.let(system::getNotificationChannelGroup)?.isBlocked == true
      ) return false
    }
    return true
  }

  /**
   * Lint's permission warning is suppressed; the POST_NOTIFICATIONS check lives in canShow.
   */
  @SuppressLint("MissingPermission")
  fun show(account: String, push: ValidatedPush) {
    val activityIntent = MainActivity.clearTop(context).setData(PushDeepLink.create(account, push))
    val openIntent =
      PendingIntent.getActivity(
        context,
        0,
        activityIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    val notification =
      NotificationCompat.Builder(
        context,
        NotificationUtil.getChannelIdForType(channelType(push))
      )
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(push.title)
        .setContentText(push.body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(push.body))
        .setContentIntent(openIntent)
        .setCategory(NotificationCompat.CATEGORY_EVENT)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setOnlyAlertOnce(true)
        .setAutoCancel(true)
        .setTimeoutAfter((push.expiresAtMs - System.currentTimeMillis()).coerceAtLeast(1))
        .build()
    manager.notify(tag(account, push.notificationId), NOTIFICATION_ID, notification)
  }

  fun cancel(account: String, id: String) {
    manager.cancel(tag(account, id), NOTIFICATION_ID)
  }

  private fun channelType(push: ValidatedPush) =
    if (PushDeepLink.isStoryDestination(push.deeplink)) {
      "STORIES"
    } else {
      "OPEN_DEEPLINK"
    }

  /**
   * For example, account a and id x give the tag link.push.v2:a:x.
   */
  private fun tag(account: String, id: String) = "link.push.v2:$account:$id"

  private companion object {
    const val NOTIFICATION_ID = 1
  }
}
