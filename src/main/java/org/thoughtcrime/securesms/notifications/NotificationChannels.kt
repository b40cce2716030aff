package org.thoughtcrime.securesms.notifications

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import org.thoughtcrime.securesms.R

/**
 * The app's notification channel for messages, in its channel group (stands in for the missing
 * host class).
 */
object NotificationChannels {

  const val CHANNEL_GROUP_MESSAGES = "messages"
  const val CHANNEL_MESSAGES = "messages_v1"

  /** Makes the group and channel if they are missing, e.g. after an account was restored. */
  @JvmStatic
  fun restoreContactNotificationChannels(context: Context) {
    val manager = NotificationManagerCompat.from(context)
    manager.createNotificationChannelGroup(NotificationChannelGroup(CHANNEL_GROUP_MESSAGES, context.getString(R.string.NotificationChannel_group_messages)))
    if (manager.getNotificationChannel(CHANNEL_MESSAGES) == null) {
      val channel = NotificationChannel(CHANNEL_MESSAGES, context.getString(R.string.NotificationChannel_messages), NotificationManager.IMPORTANCE_HIGH)
      channel.group = CHANNEL_GROUP_MESSAGES
      manager.createNotificationChannel(channel)
    }
  }

  /** False when the user turned the messages channel off. */
  @JvmStatic
  fun isMessageChannelEnabled(context: Context): Boolean {
    val channel = NotificationManagerCompat.from(context).getNotificationChannel(CHANNEL_MESSAGES) ?: return true
    return channel.importance != NotificationManager.IMPORTANCE_NONE
  }

  /** False when the user blocked the messages channel group. */
  @JvmStatic
  fun isMessagesChannelGroupEnabled(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true
    val group = context.getSystemService(NotificationManager::class.java)?.getNotificationChannelGroup(CHANNEL_GROUP_MESSAGES) ?: return true
    return !group.isBlocked
  }
}
