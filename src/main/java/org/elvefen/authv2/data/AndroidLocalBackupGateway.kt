/*
 * Connects the auth flow to the app's local backup tools. findLatest or inspect locates a backup
 * through BackupUtil and registers it under a fresh random id. restore looks up that id, streams
 * the file through FullBackupImporter while emitting progress events, and then upgrades the
 * database and decides whether future local backups can be turned on. When the user must pick a
 * backup directory, the passphrase waits in pendingPassphrase until configureFutureBackups or
 * skipFutureBackupConfiguration consumes it. Failures become AuthBackupError values, while
 * cancellation is rethrown.
 */
package org.elvefen.authv2.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withContext
import org.elvefen.authv2.domain.AuthBackupDescriptor
import org.elvefen.authv2.domain.AuthBackupError
import org.elvefen.authv2.domain.AuthBackupRestorePhase
import org.elvefen.authv2.domain.AuthBackupSource
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.AppInitialization
import org.thoughtcrime.securesms.backup.BackupPassphrase
import org.thoughtcrime.securesms.backup.FullBackupImporter
import org.thoughtcrime.securesms.crypto.AttachmentSecretProvider
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.notifications.NotificationChannels
import org.thoughtcrime.securesms.service.LocalBackupListener
import org.thoughtcrime.securesms.util.BackupUtil

/** Accesses at most one temporary local backup at a time and never parses its files directly. */
class AndroidLocalBackupGateway(
  context: Context,
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : LocalBackupGateway {
  private val appContext = context.applicationContext
  /**
   * Keyed by the generated stableId. Each registration clears the map first, so an id from an
   * earlier inspection no longer resolves and restore reports FILE_NOT_FOUND for it.
   */
  private val records = ConcurrentHashMap<String, LocalBackupRecord>()
  private val pendingPassphraseLock = Any()
  /**
   * Guarded by pendingPassphraseLock. The old contents are zero-filled whenever the value is
   * replaced or cleared.
   */
  private var pendingPassphrase: CharArray? = null

  /**
   * Returns null only when BackupUtil reports no backup. A found backup is registered, which
   * replaces any earlier record.
   */
  override suspend fun findLatest(): LocalBackupInspectionResult? = withContext(ioDispatcher) {
    try {
      BackupUtil.getLatestBackup()?.register()
    } catch (exception: SecurityException) {
      Log.w(TAG, "Previously selected local backup directory is no longer readable", exception)
      LocalBackupInspectionResult.Failure(AuthBackupError.FILE_NOT_READABLE)
    } catch (error: Throwable) {
      // The Throwable catch would also catch coroutine cancellation, so that is rethrown instead
      // of being reported as UNKNOWN.
      if (error is CancellationException) throw error
      Log.w(TAG, "Unable to discover the latest local backup", error)
      LocalBackupInspectionResult.Failure(AuthBackupError.UNKNOWN)
    }
  }

  override suspend fun inspect(uri: String): LocalBackupInspectionResult = withContext(ioDispatcher) {
    try {
      // A null info from BackupUtil becomes FILE_NOT_FOUND. A BackupFileException carries a state
      // that toAuthBackupError translates.
      BackupUtil.getBackupInfoFromSingleUri(appContext, Uri.parse(uri))?.register()
        ?: LocalBackupInspectionResult.Failure(AuthBackupError.FILE_NOT_FOUND)
    } catch (exception: BackupUtil.BackupFileException) {
      LocalBackupInspectionResult.Failure(exception.state.toAuthBackupError())
    } catch (exception: SecurityException) {
      Log.w(TAG, "Local backup permission was revoked", exception)
      LocalBackupInspectionResult.Failure(AuthBackupError.FILE_NOT_READABLE)
    } catch (error: Throwable) {
      if (error is CancellationException) throw error
      Log.w(TAG, "Unable to inspect local backup", error)
      LocalBackupInspectionResult.Failure(AuthBackupError.UNKNOWN)
    }
  }

  /**
   * Events arrive in this order: PREPARING at 0, IMPORTING while bytes are read, FINALIZING at 99,
   * then Completed. Failed can end the flow at any point. channelFlow lets the progress callback
   * send from the blocking import on the IO dispatcher.
   */
  override fun restore(stableId: String, passphrase: String): Flow<LocalBackupRestoreEvent> = channelFlow {
    val record = records[stableId]
    if (record == null) {
      send(LocalBackupRestoreEvent.Failed(AuthBackupError.FILE_NOT_FOUND))
      return@channelFlow
    }
    send(LocalBackupRestoreEvent.Progress(AuthBackupRestorePhase.PREPARING, 0L, record.sizeBytes, 0))
    try {
      withContext(ioDispatcher) {
        // The isCancelled lambda reports true once this job stops being active. If there is no
        // job, it never reports cancellation.
        val activeJob = currentCoroutineContext()[Job]
        openInputStream(record.uri).use { input ->
          ProgressInputStream(
            input = input,
            totalBytes = record.sizeBytes,
            isCancelled = { activeJob?.isActive == false },
            onProgress = { processed, total, progress ->
              trySend(
                LocalBackupRestoreEvent.Progress(
                  phase = AuthBackupRestorePhase.IMPORTING,
                  processedBytes = processed,
                  totalBytes = total,
                  percent = progress
                )
              )
            }
          ).use { progressStream ->
            FullBackupImporter.importFile(
              appContext,
              AttachmentSecretProvider.getInstance(appContext).orCreateAttachmentSecret,
              SignalDatabase.backupDatabase,
              progressStream,
              passphrase,
              false
            )
          }
        }
        // trySend does not suspend, so if the channel buffer is full this event is dropped instead
        // of delaying finalization.
        trySend(
          LocalBackupRestoreEvent.Progress(
            phase = AuthBackupRestorePhase.FINALIZING,
            processedBytes = record.sizeBytes,
            totalBytes = record.sizeBytes,
            percent = 99
          )
        )
        // Reached only after importFile returns without throwing.
        SignalDatabase.upgradeRestored(SignalDatabase.backupDatabase)
        NotificationChannels.restoreContactNotificationChannels(appContext)
        // True when the user must choose a directory. Completed carries this flag so the caller
        // knows to call configureFutureBackups or skipFutureBackupConfiguration next.
        val requiresDirectorySelection = prepareFutureLocalBackups(passphrase)
        AppInitialization.onPostBackupRestore(appContext, true)
        send(LocalBackupRestoreEvent.Completed(requiresDirectorySelection))
      }
    } catch (error: FullBackupImporter.DatabaseDowngradeException) {
      Log.w(TAG, "Local backup requires a newer app version", error)
      send(LocalBackupRestoreEvent.Failed(AuthBackupError.NEWER_APP_REQUIRED))
    } catch (error: InterruptedIOException) {
      // InterruptedIOException is a subclass of IOException, so it has to be caught before the
      // IOException branch. Otherwise a cancelled read would be reported as a bad passphrase.
      throw kotlinx.coroutines.CancellationException("Local backup restore cancelled", error)
    } catch (error: IOException) {
      Log.w(TAG, "Local backup could not be decrypted or read", error)
      send(LocalBackupRestoreEvent.Failed(AuthBackupError.INVALID_PASSPHRASE_OR_CORRUPT))
    } catch (exception: SecurityException) {
      Log.w(TAG, "Local backup permission was revoked during restore", exception)
      send(LocalBackupRestoreEvent.Failed(AuthBackupError.FILE_NOT_READABLE))
    } catch (error: Throwable) {
      if (error is CancellationException) throw error
      Log.w(TAG, "Unexpected local backup restore failure", error)
      send(LocalBackupRestoreEvent.Failed(AuthBackupError.UNKNOWN))
    }
  }

  /**
   * Works only after a restore that stored a pending passphrase. Without one it returns UNKNOWN
   * before touching any settings.
   */
  override suspend fun configureFutureBackups(directoryUri: String): LocalBackupDirectoryResult =
    withContext(ioDispatcher) {
      val passphrase = synchronized(pendingPassphraseLock) {
        // The characters are copied out so the lock is held only briefly.
        pendingPassphrase?.concatToString()
      } ?: return@withContext LocalBackupDirectoryResult.Failure(AuthBackupError.UNKNOWN)

      val uri = try {
        Uri.parse(directoryUri)
      } catch (error: Throwable) {
        return@withContext LocalBackupDirectoryResult.Failure(AuthBackupError.FILE_NOT_READABLE)
      }

      try {
        // Grants are taken before the directory is stored and checked. Any failure after this
        // point runs the rollback.
        appContext.contentResolver.takePersistableUriPermission(
          uri,
          Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        SignalStore.settings().setSignalBackupDirectory(uri)
        if (!BackupUtil.canUserAccessBackupDirectory(appContext)) {
          rollbackFutureLocalBackupConfiguration(uri)
          return@withContext LocalBackupDirectoryResult.Failure(AuthBackupError.FILE_NOT_READABLE)
        }
        enableFutureLocalBackups(passphrase)
        // Cleared only on success, so a failed attempt can be retried with another directory.
        clearPendingPassphrase()
        LocalBackupDirectoryResult.Success
      } catch (exception: SecurityException) {
        Log.w(TAG, "Unable to retain access to the selected backup directory", exception)
        rollbackFutureLocalBackupConfiguration(uri)
        LocalBackupDirectoryResult.Failure(AuthBackupError.FILE_NOT_READABLE)
      } catch (error: Throwable) {
        if (error is CancellationException) throw error
        Log.w(TAG, "Unable to configure future local backups", error)
        rollbackFutureLocalBackupConfiguration(uri)
        LocalBackupDirectoryResult.Failure(AuthBackupError.UNKNOWN)
      }
    }

  /**
   * Does nothing unless a passphrase was pending, so calling it without an earlier
   * selection-required restore leaves the settings unchanged.
   */
  override fun skipFutureBackupConfiguration() {
    if (clearPendingPassphrase()) {
      BackupPassphrase.set(appContext, null)
      SignalStore.settings().setBackupEnabled(false)
    }
  }

  /**
   * A negative size is stored as 0 in the record. The descriptor reports null for a size or
   * timestamp of 0 or below. For example, size -1 gives a record size of 0 and a descriptor size
   * of null.
   */
  private fun BackupUtil.BackupInfo.register(): LocalBackupInspectionResult.Success {
    val stableId = "local-${UUID.randomUUID()}"
    records.clear()
    records[stableId] = LocalBackupRecord(uri = uri, sizeBytes = size.coerceAtLeast(0L))
    return LocalBackupInspectionResult.Success(
      backup = AuthBackupDescriptor(
        stableId = stableId,
        source = AuthBackupSource.LOCAL,
        sizeBytes = size.takeIf { it > 0L },
        createdAtEpochMillis = timestamp.takeIf { it > 0L }
      )
    )
  }

  /**
   * There are three outcomes. If the directory is accessible, backups are enabled at once. If the
   * user must select a directory, the passphrase is held back. Otherwise backups are disabled.
   */
  private fun prepareFutureLocalBackups(passphrase: String): Boolean =
    when {
      BackupUtil.canUserAccessBackupDirectory(appContext) -> {
        enableFutureLocalBackups(passphrase)
        false
      }
      BackupUtil.isUserSelectionRequired(appContext) -> {
        SignalStore.settings().setBackupEnabled(false)
        // Any earlier pending passphrase is zero-filled before it is replaced.
        synchronized(pendingPassphraseLock) {
          pendingPassphrase?.fill('\u0000')
          pendingPassphrase = passphrase.toCharArray()
        }
        true
      }
      else -> {
        // Neither case applies here, so the stored passphrase is cleared and backups stay off.
        BackupPassphrase.set(appContext, null)
        SignalStore.settings().setBackupEnabled(false)
        false
      }
    }

  private fun enableFutureLocalBackups(passphrase: String) {
    // Stores the passphrase and sets the next backup time, then turns backups on and schedules
    // them.
    BackupPassphrase.set(appContext, passphrase)
    LocalBackupListener.setNextBackupTimeToIntervalFromNow(appContext)
    SignalStore.settings().setBackupEnabled(true)
    LocalBackupListener.schedule(appContext)
  }

  private fun clearPendingPassphrase(): Boolean =
    synchronized(pendingPassphraseLock) {
      val hadValue = pendingPassphrase != null
      pendingPassphrase?.fill('\u0000')
      pendingPassphrase = null
      hadValue
    }

  /**
   * Undoes everything configureFutureBackups may have set. The release is wrapped in runCatching
   * because this also runs when takePersistableUriPermission itself threw, so the grant may never
   * have been taken.
   */
  private fun rollbackFutureLocalBackupConfiguration(uri: Uri) {
    SignalStore.settings().clearSignalBackupDirectory()
    SignalStore.settings().setBackupEnabled(false)
    BackupPassphrase.set(appContext, null)
    @Suppress("SwallowedException")
    runCatching {
      appContext.contentResolver.releasePersistableUriPermission(
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      )
    }
  }

  private fun openInputStream(uri: Uri): InputStream =
    if (uri.scheme == "content") {
      // A content URI is opened through the ContentResolver, and any other scheme is opened as a
      // file path. A null stream or path makes requireNotNull throw IllegalArgumentException,
      // which restore reports as UNKNOWN.
      requireNotNull(appContext.contentResolver.openInputStream(uri))
    } else {
      FileInputStream(File(requireNotNull(uri.path)))
    }

  private data class LocalBackupRecord(
    val uri: Uri,
    val sizeBytes: Long
  )

  private companion object {
    private const val TAG = "AuthV2LocalBackup"
  }
}
