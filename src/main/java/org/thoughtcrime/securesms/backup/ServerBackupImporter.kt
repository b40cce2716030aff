package org.thoughtcrime.securesms.backup

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.thoughtcrime.securesms.crypto.AttachmentSecretProvider
import java.io.IOException
import java.io.InputStream

/**
 * Restores one file of a cloud backup into the database; the files add up, none replaces the
 * database. They have the local backup's format; they are encrypted with the account's backup key (hex, given by the server) instead of
 * a passphrase.
 */
object ServerBackupImporter {

  /** What one file holds: the messages (database) or the settings (preferences). */
  enum class ImportScope(internal val types: Set<Int>) {
    MESSAGES(setOf(BackupFrames.TYPE_VERSION, BackupFrames.TYPE_STATEMENT, BackupFrames.TYPE_ATTACHMENT)),
    SETTINGS(setOf(BackupFrames.TYPE_PREFERENCE))
  }

  @JvmStatic
  @Throws(IOException::class)
  fun importFile(context: Context, db: SQLiteDatabase, input: InputStream, encryptionKey: String, scope: ImportScope) {
    val key = encryptionKey.takeIf { it.isNotEmpty() && it.length % 2 == 0 && it.all { c -> c.digitToIntOrNull(16) != null } }
      ?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray()
      ?: encryptionKey.toByteArray(Charsets.UTF_8)
    val frames = BackupFrames(input)
    frames.importInto(
      context,
      db,
      BackupFrames.hmac(key, frames.salt, byteArrayOf(1)),
      BackupFrames.hmac(key, frames.salt, byteArrayOf(2)),
      scope.types,
      AttachmentSecretProvider.getInstance(context).orCreateAttachmentSecret,
      replaceDatabase = false
    )
  }
}
