package org.thoughtcrime.securesms.util

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.keyvalue.SignalStore
import java.io.File

/** Finds and checks local backup files: in the backup folder the user chose, or one file the user picked. */
object BackupUtil {

  private const val BACKUP_EXTENSION = ".backup"

  enum class BackupFileState { READABLE, NOT_FOUND, NOT_READABLE, UNSUPPORTED_FILE_EXTENSION }

  class BackupFileException(val state: BackupFileState) : Exception("Backup file: $state")

  /** A backup file: when it was written, its size in bytes and where it is. */
  class BackupInfo(val timestamp: Long, val size: Long, val uri: Uri)

  /** The newest backup in the chosen backup folder; null when no folder is chosen or it holds none. */
  @JvmStatic
  fun getLatestBackup(): BackupInfo? {
    val context = ApplicationDependencies.getApplication()
    val directory = SignalStore.settings().getSignalBackupDirectory() ?: return null
    val folder = documentFile(context, directory, tree = true) ?: return null
    return folder.listFiles()
      .filter { it.isFile && it.name.orEmpty().endsWith(BACKUP_EXTENSION) && it.canRead() }
      .maxByOrNull { it.lastModified() }
      ?.let { BackupInfo(it.lastModified(), it.length(), it.uri) }
  }

  /** The backup file at [uri], or BackupFileException telling why it can't be used. */
  @JvmStatic
  @Throws(BackupFileException::class)
  fun getBackupInfoFromSingleUri(context: Context, uri: Uri): BackupInfo? {
    val file = documentFile(context, uri, tree = false) ?: return null
    if (!file.exists()) throw BackupFileException(BackupFileState.NOT_FOUND)
    if (!file.canRead()) throw BackupFileException(BackupFileState.NOT_READABLE)
    if (!file.name.orEmpty().endsWith(BACKUP_EXTENSION)) throw BackupFileException(BackupFileState.UNSUPPORTED_FILE_EXTENSION)
    return BackupInfo(file.lastModified(), file.length(), uri)
  }

  /** True when a backup folder is chosen and this install may still write to it. */
  @JvmStatic
  fun canUserAccessBackupDirectory(context: Context): Boolean {
    val directory = SignalStore.settings().getSignalBackupDirectory() ?: return false
    return try {
      documentFile(context, directory, tree = true)?.let { it.exists() && it.canWrite() } ?: false
    } catch (e: SecurityException) {
      false
    }
  }

  /** From Android 10 on, apps write only to a folder the user picked, so backups need that choice. */
  @JvmStatic
  fun isUserSelectionRequired(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

  private fun documentFile(context: Context, uri: Uri, tree: Boolean): DocumentFile? = when {
    uri.scheme == "file" -> DocumentFile.fromFile(File(requireNotNull(uri.path)))
    tree -> DocumentFile.fromTreeUri(context, uri)
    else -> DocumentFile.fromSingleUri(context, uri)
  }
}
