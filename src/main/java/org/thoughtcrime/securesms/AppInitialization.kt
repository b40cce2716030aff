package org.thoughtcrime.securesms

import android.content.Context
import androidx.core.content.edit

/** App-wide steps of an install's life outside the Application's start. */
object AppInitialization {

  private const val FILE_NAME = "app_initialization"
  private const val KEY_RESTORED_AT = "restored_at"
  private const val KEY_RESTORED_FROM_BACKUP = "restored_from_backup"

  /**
   * Runs after a backup was written into the database: the install counts as set up from that
   * backup ([fromBackup]) rather than as a first launch, with the time of the restore.
   */
  @JvmStatic
  fun onPostBackupRestore(context: Context, fromBackup: Boolean) {
    context.getSharedPreferences(FILE_NAME, 0).edit {
      putLong(KEY_RESTORED_AT, System.currentTimeMillis())
      putBoolean(KEY_RESTORED_FROM_BACKUP, fromBackup)
    }
  }
}
