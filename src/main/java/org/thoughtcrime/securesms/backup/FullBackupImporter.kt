package org.thoughtcrime.securesms.backup

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.thoughtcrime.securesms.crypto.AttachmentSecret
import java.io.IOException
import java.io.InputStream
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Restores a local backup file, encrypted with the user's passphrase, into the database. */
object FullBackupImporter {

  private const val ITERATIONS = 100_000

  /** The backup comes from a newer app whose database this one can't read. */
  class DatabaseDowngradeException(current: Int, backup: Int) :
    IOException("Backup database version $backup is newer than $current")

  /**
   * Replaces the database [db] with the whole backup from [input]: its statements, preferences and, unless
   * [skipAttachments], its attachments. A wrong passphrase or a damaged file throws IOException
   * and leaves the database as it was.
   */
  @JvmStatic
  @Throws(IOException::class)
  fun importFile(
    context: Context,
    attachmentSecret: AttachmentSecret,
    db: SQLiteDatabase,
    input: InputStream,
    passphrase: String,
    skipAttachments: Boolean
  ) {
    val frames = BackupFrames(input)
    val spec = PBEKeySpec(passphrase.filter { !it.isWhitespace() }.toCharArray(), frames.salt, ITERATIONS, 512)
    val keys = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    spec.clearPassword()
    frames.importInto(
      context,
      db,
      keys.copyOfRange(0, 32),
      keys.copyOfRange(32, 64),
      setOf(BackupFrames.TYPE_VERSION, BackupFrames.TYPE_STATEMENT, BackupFrames.TYPE_PREFERENCE, BackupFrames.TYPE_ATTACHMENT),
      attachmentSecret.takeUnless { skipAttachments },
      replaceDatabase = true
    )
  }
}
