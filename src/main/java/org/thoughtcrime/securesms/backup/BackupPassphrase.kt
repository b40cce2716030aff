package org.thoughtcrime.securesms.backup

import android.content.Context
import androidx.core.content.edit

/** The passphrase that local backups of this install are encrypted with; null when none is kept. */
object BackupPassphrase {

  private const val FILE_NAME = "backup_passphrase"
  private const val KEY_PASSPHRASE = "passphrase"

  @JvmStatic
  fun set(context: Context, passphrase: String?) {
    context.getSharedPreferences(FILE_NAME, 0).edit {
      if (passphrase == null) remove(KEY_PASSPHRASE) else putString(KEY_PASSPHRASE, passphrase)
    }
  }
}
