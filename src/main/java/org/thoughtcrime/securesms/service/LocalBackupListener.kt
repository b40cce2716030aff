package org.thoughtcrime.securesms.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import org.thoughtcrime.securesms.keyvalue.SignalStore

/** Keeps the time of the next local backup and sets the alarm that announces it while backups are on. */
object LocalBackupListener {

  const val ACTION_LOCAL_BACKUP = "org.thoughtcrime.securesms.LOCAL_BACKUP"
  private const val INTERVAL_MILLIS = 24L * 60 * 60 * 1000
  private const val FILE_NAME = "local_backup"
  private const val KEY_NEXT_BACKUP_TIME = "next_backup_time"

  /** The next backup is due one interval from now. */
  @JvmStatic
  fun setNextBackupTimeToIntervalFromNow(context: Context) {
    context.getSharedPreferences(FILE_NAME, 0).edit { putLong(KEY_NEXT_BACKUP_TIME, System.currentTimeMillis() + INTERVAL_MILLIS) }
  }

  /** Sets the alarm for the next backup time when backups are on, and cancels it when they are off. */
  @JvmStatic
  fun schedule(context: Context) {
    val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
    val operation = PendingIntent.getBroadcast(
      context,
      0,
      Intent(ACTION_LOCAL_BACKUP).setPackage(context.packageName),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    if (!SignalStore.settings().isBackupEnabled()) {
      alarmManager.cancel(operation)
      return
    }
    val next = context.getSharedPreferences(FILE_NAME, 0).getLong(KEY_NEXT_BACKUP_TIME, 0L)
      .takeIf { it > 0L } ?: (System.currentTimeMillis() + INTERVAL_MILLIS)
    alarmManager.set(AlarmManager.RTC_WAKEUP, next, operation)
  }
}
