/*
 * Inspects and restores a server-side backup for a bootstrap session that has reached
 * REMOTE_IDENTITY_VERIFIED. The shared state is the bootstrap record in bootstrapStore, whose
 * cloudRestore checkpoint holds the encryption key, the ordered file list and the progress
 * counters, tied to the record's requestId. findLatest answers from that checkpoint when one
 * exists and otherwise asks the status endpoint. restore builds or reuses the checkpoint, then
 * downloads each message file and the optional settings file to a temporary cache file, imports it
 * and persists the new counters, and finally runs finalization once. A restore that is stopped
 * part way resumes at the first file not yet recorded as imported. Every failure is turned into an
 * AuthBackupError by toAuthBackupError.
 */
package org.elvefen.authv2.data

import android.content.Context
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.elvefen.authv2.domain.AuthBackupDescriptor
import org.elvefen.authv2.domain.AuthBackupError
import org.elvefen.authv2.domain.AuthBackupRestorePhase
import org.elvefen.authv2.domain.AuthBackupSource
import org.elvefen.request.DnsSelector
import org.elvefen.request.SOCIAL_BASE_URL_PROPERTY
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.AppInitialization
import org.thoughtcrime.securesms.backup.FullBackupImporter
import org.thoughtcrime.securesms.backup.ServerBackupImporter
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.notifications.NotificationChannels
import org.whispersystems.signalservice.api.backup.BackupGenerateKeyResponse
import org.whispersystems.signalservice.api.backup.BackupGetDownloadURLRequest
import org.whispersystems.signalservice.api.backup.BackupGetDownloadURLResponse
import org.whispersystems.signalservice.api.backup.BackupGetListResponse
import org.whispersystems.signalservice.api.backup.BackupGetStatusResponse
import org.whispersystems.signalservice.internal.util.JsonUtil

/**
 * bootstrapStore supplies the verified session token and stores the restore checkpoint,
 * networkAvailability is checked before network work, and ioDispatcher runs every blocking step.
 */
internal class AndroidAuthV2CloudBackupGateway(
    context: Context,
    private val bootstrapStore: AuthV2BootstrapStore,
    private val networkAvailability: AuthV2NetworkAvailability,
    private val ioDispatcher: CoroutineDispatcher =
        Dispatchers.IO,
) : CloudBackupGateway {
    /**
     * Application context, used for the cache directory, the importer, notification channels and
     * post-restore initialization.
     */
    private val appContext =
        context.applicationContext
    /**
     * Client for the small JSON calls made by executeJson: 10 s to connect and 30 s for each read
     * or write, with DnsSelector resolving hosts and a retry when a connection fails.
     */
    private val metadataClient: OkHttpClient =
        OkHttpClient.Builder()
            .dns(DnsSelector())
            .connectTimeout(
                CONNECT_TIMEOUT_SECONDS,
                TimeUnit.SECONDS,
            )
            .writeTimeout(
                METADATA_TIMEOUT_SECONDS,
                TimeUnit.SECONDS,
            )
            .readTimeout(
                METADATA_TIMEOUT_SECONDS,
                TimeUnit.SECONDS,
            )
            .retryOnConnectionFailure(true)
            .build()
    /**
     * Built with newBuilder, so it shares the DNS selector, connection timeout, write timeout and
     * connection pool of metadataClient. In OkHttp the read timeout limits each wait for data
     * rather than the whole transfer, so only a stall of more than 5 minutes fails a large
     * download.
     */
    private val downloadClient =
        metadataClient.newBuilder()
            .readTimeout(
                DOWNLOAD_TIMEOUT_MINUTES,
                TimeUnit.MINUTES,
            )
            .build()
    // The social backend's address setting (a local stand-in server) when set.
    private val baseUrl =
        (System.getProperty(SOCIAL_BASE_URL_PROPERTY) ?: "https://social.backend.example").toHttpUrl()
    /**
     * Makes restore collections on this instance run one at a time, so two collectors never
     * download into the same directory or write checkpoints over each other.
     */
    private val restoreMutex = Mutex()

    /**
     * Returns Success with a descriptor, Failure with an error, or null when the server reports no
     * usable backup; a missing or unverified session comes back as Failure(SESSION_EXPIRED), not
     * as an exception.
     */
    override suspend fun findLatest():
        CloudBackupInspectionResult? =
        runInterruptible(ioDispatcher) {
            try {
                // Throws CloudBackupSessionException unless the stored record is verified and has
                // a session.
                val record = verifiedRecord()
                // A stored checkpoint answers the query with no network call at all, even when the
                // device is offline or the checkpoint is already finalized.
                record.cloudRestore?.let {
                    return@runInterruptible CloudBackupInspectionResult
                        .Success(it.toDescriptor())
                }
                // When there is no checkpoint, the server must be reached, so being offline is
                // reported as a Failure and not as "no backup".
                if (!networkAvailability.isAvailable()) {
                    return@runInterruptible CloudBackupInspectionResult.Failure(
                        AuthBackupError.NETWORK_UNAVAILABLE,
                    )
                }
                // verifiedRecord has already required a session, so this only unwraps it.
                val token =
                    verifiedSessionOrThrow(record).socialToken
                val status = getStatus(token)
                // A null isEnabled counts as disabled. Returning null here means "nothing to
                // restore", which callers receive separately from Failure.
                if (status.isEnabled != true ||
                    status.backupCount <= 0
                ) {
                    return@runInterruptible null
                }
                // The size becomes null when the server reports zero or less, and the date becomes
                // null when parseServerDate recognises none of its formats.
                CloudBackupInspectionResult.Success(
                    AuthBackupDescriptor(
                        stableId =
                            CLOUD_BACKUP_STABLE_ID,
                        source =
                            AuthBackupSource.LINK_CLOUD,
                        sizeBytes =
                            status.totalSizeBytes
                                .takeIf { it > 0L },
                        createdAtEpochMillis =
                            parseServerDate(
                                status.lastBackupDate,
                            ),
                    ),
                )
            } catch (cancelled:
                CancellationException) {
                // Rethrown before the Throwable clause so that cancellation, including the thread
                // interrupt that runInterruptible turns into it, ends the call instead of being
                // reported as a Failure.
                throw cancelled
            } catch (error: Throwable) {
                Log.w(
                    TAG,
                    "Unable to inspect Link Cloud backup",
                    error,
                )
                // Logs the cause and maps it through toAuthBackupError, so a 401 from the status
                // call becomes SESSION_EXPIRED.
                CloudBackupInspectionResult.Failure(
                    error.toAuthBackupError(),
                )
            }
        }

    /**
     * Emits Progress events and then exactly one Completed or Failed; the flow only starts work
     * when collected, and each collection runs under restoreMutex.
     */
    override fun restore(
        stableId: String,
    ): Flow<CloudBackupRestoreEvent> =
        channelFlow {
            // Only the single cloud ID that findLatest reports can be restored; any other ID fails
            // at once without taking the lock.
            if (
                stableId !=
                CLOUD_BACKUP_STABLE_ID
            ) {
                send(
                    CloudBackupRestoreEvent.Failed(
                        AuthBackupError.FILE_NOT_FOUND,
                    ),
                )
                return@channelFlow
            }
            restoreMutex.withLock {
                try {
                    // send suspends, so this first event waits for the collector's buffer before
                    // any blocking work begins.
                    send(
                        progress(
                            AuthBackupRestorePhase.PREPARING,
                            percent = 0,
                            totalBytes = 0L,
                        ),
                    )
                    // The rest runs as blocking code on ioDispatcher, where send cannot be called.
                    // It uses trySend, which never waits; an event that meets a full channel
                    // buffer is not delivered.
                    runInterruptible(ioDispatcher) {
                        // Removes .backup files left in the temporary directory by an earlier
                        // interrupted run. The mutex ensures that no other restore on this
                        // instance is writing there.
                        cleanupTemporaryFiles()
                        val record =
                            verifiedRecord()
                        val verifiedSession =
                            verifiedSessionOrThrow(
                                record,
                            )
                        // Reusing the stored checkpoint keeps the same key and file list, so a
                        // resumed restore does not depend on what the server lists now. Without
                        // one, createCheckpoint fetches them and persists them before anything is
                        // downloaded.
                        val checkpoint =
                            record.cloudRestore
                                ?: createCheckpoint(
                                    record,
                                    verifiedSession
                                        .socialToken,
                                )
                        // A checkpoint that is already finalized only reports 100 percent and
                        // Completed; nothing is downloaded, imported or finalized again.
                        if (
                            checkpoint
                                .finalizationComplete
                        ) {
                            trySend(
                                progress(
                                    AuthBackupRestorePhase
                                        .COMPLETE,
                                    percent = 100,
                                    totalBytes =
                                        checkpoint
                                            .totalSizeBytes,
                                ),
                            )
                            trySend(
                                CloudBackupRestoreEvent
                                    .Completed,
                            )
                            return@runInterruptible
                        }

                        // Each file counts as two units (download and import), plus one for finalization.
                        val messageCount =
                            checkpoint.messageFileIds.size
                        // The settings file is optional and adds a unit pair only when the
                        // manifest had one.
                        val settingsCount =
                            if (
                                checkpoint.settingsFileId ==
                                null
                            ) {
                                0
                            } else {
                                1
                            }
                        // With 3 message files and a settings file: (3 + 1) * 2 + 1 = 9 units. The
                        // coerceAtLeast(1) keeps the divisor in percent and in the download math
                        // above zero.
                        val totalUnits =
                            ((messageCount +
                                settingsCount) * 2 +
                                1).coerceAtLeast(1)
                        // Restarts the unit count from the checkpoint. With 2 messages imported
                        // and settings not yet imported, the count starts at 4 of 9.
                        var completedUnits =
                            checkpoint
                                .completedMessageCount *
                                2 +
                                if (
                                    checkpoint
                                        .settingsImported
                                ) {
                                    2
                                } else {
                                    0
                                }
                        // Holds the latest persisted copy of the counters. The original checkpoint
                        // is still read for the key, the file IDs and the total size.
                        var verifiedCheckpoint =
                            checkpoint

                        // Resuming works by position: skipping completedMessageCount entries
                        // relies on messageFileIds keeping the order in which it was saved.
                        checkpoint.messageFileIds
                            .drop(
                                checkpoint
                                    .completedMessageCount,
                            )
                            .forEach { fileId ->
                                ensureNetworkAvailable()
                                // The network is checked before each file, so going offline stops
                                // the restore between files with NETWORK_UNAVAILABLE. Download
                                // progress is passed through trySend as bytes arrive.
                                val temporaryFile =
                                    downloadToTemporaryFile(
                                        token = verifiedSession.socialToken,
                                        fileId = fileId,
                                        completedUnits = completedUnits,
                                        totalUnits = totalUnits,
                                        totalSizeBytes = checkpoint.totalSizeBytes,
                                    ) { progress -> trySend(progress) }
                                // Marks the download unit as done. With 4 of 9 units completed,
                                // percent(5, 9) = 5 * 99 / 9 = 55.
                                trySend(
                                    progress(
                                        AuthBackupRestorePhase.IMPORTING,
                                        percent = percent(completedUnits + 1, totalUnits),
                                        totalBytes = checkpoint.totalSizeBytes,
                                    ),
                                )
                                // The temporary file is deleted whether the import succeeds or
                                // throws, so at most one downloaded file is on disk at a time.
                                try {
                                    importBackupFile(
                                        file = temporaryFile,
                                        encryptionKey = checkpoint.encryptionKey,
                                        scope = ServerBackupImporter.ImportScope.MESSAGES,
                                    )
                                } finally {
                                    temporaryFile.delete()
                                }
                                // The count grows only after the import returned, so a failed
                                // import leaves the file to be tried again.
                                verifiedCheckpoint =
                                    verifiedCheckpoint.copy(
                                        completedMessageCount =
                                            verifiedCheckpoint
                                                .completedMessageCount +
                                                1,
                                    )
                                // Persisted after every file. A file that was imported but not yet
                                // persisted when the restore stopped is imported again on the next
                                // run. persist throws if the record's requestId has changed, which
                                // aborts the restore.
                                verifiedCheckpoint =
                                    persist(
                                        verifiedCheckpoint,
                                        record.requestId,
                                    )
                                // Two units per file, one for download and one for import,
                                // matching totalUnits.
                                completedUnits += 2
                            }

                        // The settings file comes after all message files and is skipped when the
                        // checkpoint already records it as imported.
                        verifiedCheckpoint.settingsFileId
                            ?.takeIf {
                                !verifiedCheckpoint
                                    .settingsImported
                            }
                            ?.let { fileId ->
                                ensureNetworkAvailable()
                                // Same download step as for message files, placed at the current
                                // unit count.
                                val temporaryFile =
                                    downloadToTemporaryFile(
                                        token = verifiedSession.socialToken,
                                        fileId = fileId,
                                        completedUnits = completedUnits,
                                        totalUnits = totalUnits,
                                        totalSizeBytes = checkpoint.totalSizeBytes,
                                    ) { progress -> trySend(progress) }
                                trySend(
                                    progress(
                                        AuthBackupRestorePhase.IMPORTING,
                                        percent = percent(completedUnits + 1, totalUnits),
                                        totalBytes = checkpoint.totalSizeBytes,
                                    ),
                                )
                                try {
                                    // The SETTINGS scope is what sets this file apart from the
                                    // MESSAGES imports above.
                                    importBackupFile(
                                        file = temporaryFile,
                                        encryptionKey = checkpoint.encryptionKey,
                                        scope = ServerBackupImporter.ImportScope.SETTINGS,
                                    )
                                } finally {
                                    temporaryFile.delete()
                                }
                                // Only the flag changes; persist returns the same value, so its
                                // result is not kept.
                                verifiedCheckpoint =
                                    verifiedCheckpoint.copy(
                                        settingsImported = true,
                                    )
                                persist(
                                    verifiedCheckpoint,
                                    record.requestId,
                                )
                            }

                        // Finalization is reported at 99; on this path the next event is
                        // Completed, with no 100 percent Progress before it.
                        trySend(
                            progress(
                                AuthBackupRestorePhase.FINALIZING,
                                percent = 99,
                                totalBytes = checkpoint.totalSizeBytes,
                            ),
                        )
                        // Finalization runs before the flag is persisted. If it throws, the flag
                        // stays false, and the next restore skips all imported files and only
                        // repeats finalization.
                        finalizeRestore()
                        persist(
                            verifiedCheckpoint.copy(
                                finalizationComplete = true,
                            ),
                            record.requestId,
                        )
                        trySend(
                            CloudBackupRestoreEvent
                                .Completed,
                        )
                    }
                } catch (
                    error:
                    FullBackupImporter.DatabaseDowngradeException,
                ) {
                    // importBackupFile passes this exception through unwrapped so it lands here
                    // and becomes NEWER_APP_REQUIRED instead of going through toAuthBackupError.
                    Log.w(
                        TAG,
                        "Link Cloud backup requires a newer app version",
                        error,
                    )
                    send(
                        CloudBackupRestoreEvent.Failed(
                            AuthBackupError
                                .NEWER_APP_REQUIRED,
                        ),
                    )
                } catch (cancelled:
                    CancellationException) {
                    // Rethrown so that a cancelled collection is not turned into a Failed event.
                    throw cancelled
                } catch (error: Throwable) {
                    Log.w(
                        TAG,
                        "Link Cloud restore failed",
                        error,
                    )
                    // Any other error, including a session check failing inside persist, ends the
                    // flow with one Failed event.
                    send(
                        CloudBackupRestoreEvent.Failed(
                            error.toAuthBackupError(),
                        ),
                    )
                }
            }
        }

    /**
     * Builds the first checkpoint for a request: the backup must be enabled with a count above
     * zero, the key must be non-blank and the manifest must name at least one file. It is
     * persisted before it is returned, so a restore that stops during the first download still
     * resumes with the same key and list.
     */
    private fun createCheckpoint(
        record: AuthV2BootstrapRecord,
        socialToken: String,
    ): AuthV2CloudRestoreCheckpoint {
        // Checked here as well, because this path makes several calls before any file work starts.
        ensureNetworkAvailable()
        val status =
            getStatus(socialToken)
        if (
            status.isEnabled != true ||
            status.backupCount <= 0
        ) {
            // A disabled or empty backup maps to FILE_NOT_FOUND.
            throw CloudBackupNotFoundException()
        }
        // A missing or blank key is a protocol error, which maps to UNKNOWN.
        val encryptionKey =
            getEncryptionKey(socialToken)
                .encryptionKey
                ?.takeIf { it.isNotBlank() }
                ?: throw CloudBackupProtocolException(
                    "Missing Link Cloud encryption key",
                )
        val manifest =
            getCompleteManifest(socialToken)
        // A manifest with no message files and no settings file is treated like a missing backup.
        if (
            manifest.messageFileIds.isEmpty() &&
            manifest.settingsFileId == null
        ) {
            throw CloudBackupNotFoundException()
        }
        // A negative total size is stored as 0, which toDescriptor and progress treat as an
        // unknown size.
        return AuthV2CloudRestoreCheckpoint(
            encryptionKey = encryptionKey,
            messageFileIds = manifest.messageFileIds,
            settingsFileId = manifest.settingsFileId,
            totalSizeBytes =
                status.totalSizeBytes
                    .coerceAtLeast(0L),
            createdAtEpochMillis =
                parseServerDate(
                    status.lastBackupDate,
                ),
        ).also { checkpoint ->
            persist(checkpoint, record.requestId)
        }
    }

    /**
     * Pages through the list endpoint in ascending order, using each page's last backupDate as the
     * cursor for the next. It stops at an empty or short page and throws on blank or duplicate
     * IDs, a stuck cursor or too many files.
     */
    private fun getCompleteManifest(
        socialToken: String,
    ): CloudManifest {
        var cursor: String? = null
        val messageIds =
            mutableListOf<String>()
        val seenMessageIds =
            mutableSetOf<String>()
        var settingsFileId: String? =
            null

        repeat(MAX_LIST_PAGES) {
            val response =
                getBackupList(
                    socialToken,
                    cursor,
                )
            // The settings file ID may come on any page; a later non-blank value replaces an
            // earlier one.
            response.backupSettings
                ?.fileId
                ?.takeIf { it.isNotBlank() }
                ?.let { settingsFileId = it }
            val backups =
                response.backups.orEmpty()
            // An empty page ends the listing, and any settings ID seen so far is kept.
            if (backups.isEmpty()) {
                return CloudManifest(
                    messageFileIds = messageIds,
                    settingsFileId =
                        settingsFileId,
                )
            }
            // IDs must be unique across all pages. A repeat, for example a cursor that returned
            // the previous page's last item again, is rejected rather than imported twice.
            backups.forEach { backup ->
                val fileId =
                    backup.fileId
                        ?.takeIf { it.isNotBlank() }
                        ?: throw CloudBackupProtocolException(
                            "Link Cloud returned an empty file ID",
                        )
                if (!seenMessageIds.add(fileId)) {
                    throw CloudBackupProtocolException(
                        "Link Cloud returned a duplicate file ID",
                    )
                }
                messageIds += fileId
                // Checked after each ID is added, so the 2,049th ID fails.
                if (
                    messageIds.size >
                    MAX_CLOUD_FILES
                ) {
                    throw CloudBackupProtocolException(
                        "Link Cloud manifest is too large",
                    )
                }
            }
            // A page shorter than the requested limit is the last one. With 65 backups the pages
            // hold 30, 30 and 5, and the listing returns on the third page.
            if (backups.size < LIST_PAGE_SIZE) {
                return CloudManifest(
                    messageFileIds = messageIds,
                    settingsFileId =
                        settingsFileId,
                )
            }
            // The cursor is the last item's backupDate, so it requires that dates advance in the
            // ascending sort.
            val nextCursor =
                backups.last()
                    .backupDate
                    ?.takeIf { it.isNotBlank() }
                    ?: throw CloudBackupProtocolException(
                        "Link Cloud did not return the next cursor",
                    )
            // Requesting the same cursor again would fetch the same page, so this stops the loop
            // at once.
            if (nextCursor == cursor) {
                throw CloudBackupProtocolException(
                    "Link Cloud cursor did not advance",
                )
            }
            cursor = nextCursor
        }

        // Reached only when every one of MAX_LIST_PAGES pages came back full.
        throw CloudBackupProtocolException(
            "Link Cloud pagination exceeded the safety limit",
        )
    }

    /**
     * Gets a presigned URL and streams the object into a new cache file, enforcing size limits and
     * reporting progress. The caller owns the returned file and must delete it; on any error the
     * partial file is deleted here.
     */
    private fun downloadToTemporaryFile(
        token: String,
        fileId: String,
        completedUnits: Int,
        totalUnits: Int,
        totalSizeBytes: Long,
        onProgress:
            (CloudBackupRestoreEvent.Progress) -> Unit,
    ): File {
        val response =
            getDownloadUrl(token, fileId)
        // A size of zero or below means unknown, which disables both the free-space check and the
        // final size match.
        val expectedSize =
            response.sizeBytes.coerceAtLeast(0L)
        if (
            expectedSize >
            MAX_CLOUD_FILE_BYTES
        ) {
            throw CloudBackupProtocolException(
                "Link Cloud object is too large",
            )
        }
        // The URL must parse, use HTTPS and carry no username or password. The request below sends
        // no Authorization header, so the bearer token never goes to this host.
        val downloadUrl =
            response.presignedUrl
                ?.toHttpUrlOrNull()
                ?.takeIf {
                    it.isSafeDownloadUrl()
                }
                ?: throw CloudBackupProtocolException(
                    "Link Cloud returned an invalid download URL",
                )
        // Files live under the cache directory, where cleanupTemporaryFiles also looks.
        val directory =
            File(
                appContext.cacheDir,
                TEMP_DIRECTORY,
            )
        if (
            !directory.exists() &&
            !directory.mkdirs()
        ) {
            throw IOException(
                "Unable to create Link Cloud restore directory",
            )
        }
        // Requires 16 MiB of headroom on top of the object: a 100 MiB object needs 116 MiB usable.
        if (
            expectedSize > 0L &&
            directory.usableSpace <
            MIN_FREE_STORAGE_BYTES +
            expectedSize
        ) {
            throw CloudBackupStorageException()
        }

        // The file name uses a hash prefix and not the raw server ID; the .backup suffix is what
        // cleanupTemporaryFiles matches.
        val targetFile =
            File.createTempFile(
                "${safeHash(fileId)}-",
                ".backup",
                directory,
            )
        return try {
            val request =
                Request.Builder()
                    .url(downloadUrl)
                    .get()
                    .build()
            // The Firebase Performance wrapper executes the call on the download client; use
            // closes the response on every path.
            FirebasePerfOkHttpClient
                .execute(downloadClient.newCall(request))
                .use { httpResponse ->
                    if (!httpResponse.isSuccessful) {
                        throw CloudBackupHttpException(
                            httpResponse.code,
                        )
                    }
                    val body =
                        httpResponse.body
                            ?: throw CloudBackupProtocolException(
                                "Empty Link Cloud object",
                            )
                    // contentLength() is -1 when the length is not declared, so this rejects only
                    // a declared oversize; the running count below covers the rest.
                    if (
                        body.contentLength() >
                        MAX_CLOUD_FILE_BYTES
                    ) {
                        throw CloudBackupProtocolException(
                            "Link Cloud object is too large",
                        )
                    }

                    // Bytes are counted before each write, so the cap holds even when no length,
                    // or a wrong one, was declared.
                    var transferred = 0L
                    body.byteStream().use { input ->
                        targetFile.outputStream()
                            .buffered().use { output ->
                                val buffer =
                                    ByteArray(
                                        DOWNLOAD_BUFFER_BYTES,
                                    )
                                while (true) {
                                    val bytesRead =
                                        input.read(buffer)
                                    if (bytesRead < 0) {
                                        break
                                    }
                                    transferred +=
                                        bytesRead.toLong()
                                    if (
                                        transferred >
                                        MAX_CLOUD_FILE_BYTES
                                    ) {
                                        throw CloudBackupProtocolException(
                                            "Link Cloud object is too large",
                                        )
                                    }
                                    output.write(
                                        buffer,
                                        0,
                                        bytesRead,
                                    )
                                    // The fraction of this file fills the download unit. With 4 of
                                    // 9 units done and half the file read: (4 + 0.5) * 99 / 9 =
                                    // 49.5, reported as 49. With an unknown size it stays at the
                                    // unit's start.
                                    val fileProgress =
                                        if (
                                            expectedSize > 0L
                                        ) {
                                            (
                                                transferred.toDouble() /
                                                expectedSize
                                                ).coerceIn(
                                                0.0,
                                                1.0,
                                            )
                                        } else {
                                            0.0
                                        }
                                    onProgress(
                                        progress(
                                            AuthBackupRestorePhase.DOWNLOADING,
                                            percent =
                                                (
                                                    (completedUnits + fileProgress) *
                                                        99.0 /
                                                        totalUnits
                                                ).toInt(),
                                            totalBytes =
                                                totalSizeBytes,
                                        ),
                                    )
                                }
                                output.flush()
                            }
                    }
                    // A known size must match exactly; short or extra data fails even when the
                    // HTTP transfer itself completed.
                    if (
                        expectedSize > 0L &&
                        transferred != expectedSize
                    ) {
                        throw CloudBackupProtocolException(
                            "Link Cloud object size did not match metadata",
                        )
                    }
                }
            // Only a complete, size-checked file is returned.
            targetFile
        } catch (
            error: Throwable,
        ) {
            // Cleans up after any failure, including cancellation, then rethrows the original
            // error unchanged.
            targetFile.delete()
            throw error
        }
    }

    /**
     * Streams the file into the importer for the given scope, passing the key with its hyphens
     * removed. I/O failures become CloudBackupCorruptException, which maps to
     * INVALID_PASSPHRASE_OR_CORRUPT. Exceptions that are not IOExceptions pass through unchanged.
     */
    private fun importBackupFile(
        file: File,
        encryptionKey: String,
        scope: ServerBackupImporter.ImportScope,
    ) {
        try {
            file.inputStream()
                .buffered()
                .use { input ->
                    ServerBackupImporter
                        .importFile(
                            appContext,
                            SignalDatabase
                                .backupDatabase,
                            input,
                            encryptionKey
                                .replace(
                                    "-",
                                    "",
                                ),
                            scope,
                        )
                }
        } catch (error: FullBackupImporter.DatabaseDowngradeException) {
            // Rethrown unchanged ahead of the IOException clause, so it is never wrapped as
            // corrupt data.
            throw error
        } catch (error: IOException) {
            throw CloudBackupCorruptException(
                error,
            )
        }
    }

    /**
     * Runs once, after every file is imported, on the restored backup database, then on
     * notification channels, then on post-restore app initialization.
     */
    private fun finalizeRestore() {
        SignalDatabase.upgradeRestored(
            SignalDatabase.backupDatabase,
        )
        NotificationChannels
            .restoreContactNotificationChannels(
                appContext,
            )
        AppInitialization
            .onPostBackupRestore(
                appContext,
                true,
            )
    }

    /**
     * Rereads the store on each call. An empty or unreadable store, another phase or a missing
     * session all throw CloudBackupSessionException, which maps to SESSION_EXPIRED.
     */
    private fun verifiedRecord():
        AuthV2BootstrapRecord =
        when (val result = bootstrapStore.read()) {
            AuthV2BootstrapReadResult.Empty ->
                throw CloudBackupSessionException()
            is AuthV2BootstrapReadResult.Unreadable ->
                throw CloudBackupSessionException(
                    result.cause,
                )
            is AuthV2BootstrapReadResult.Ready ->
                result.record.takeIf {
                    it.phase ==
                        AuthV2BootstrapPhase
                            .REMOTE_IDENTITY_VERIFIED &&
                    it.verifiedSessionOrNull() != null
                } ?: throw CloudBackupSessionException()
        }

    /**
     * Turns a missing session into the same exception verifiedRecord uses.
     */
    private fun verifiedSessionOrThrow(
        record: AuthV2BootstrapRecord,
    ): AuthV2VerifiedBootstrapSession =
        record.verifiedSessionOrNull()
            ?: throw CloudBackupSessionException()

    /**
     * Rereads the current record and writes the checkpoint only if its requestId still equals the
     * one the restore started with. A record from another request stops the restore instead of
     * receiving this checkpoint. Returns the checkpoint it was given.
     */
    private fun persist(
        checkpoint: AuthV2CloudRestoreCheckpoint,
        requestId: UUID,
    ): AuthV2CloudRestoreCheckpoint {
        val current = verifiedRecord()
        if (current.requestId != requestId) {
            throw CloudBackupSessionException()
        }
        bootstrapStore.write(
            current.copy(
                cloudRestore = checkpoint,
            ),
        )
        return checkpoint
    }

    /**
     * GET to the status path with the bearer token.
     */
    private fun getStatus(
        socialToken: String,
    ) = executeJson(
        authenticatedRequest(
            socialToken,
            STATUS_PATH,
        )
            .get()
            .build(),
        BackupGetStatusResponse::class.java,
        "status",
    )

    /**
     * GET to the key path; createCheckpoint reads only the encryptionKey field.
     */
    private fun getEncryptionKey(
        socialToken: String,
    ) = executeJson(
        authenticatedRequest(
            socialToken,
            KEY_PATH,
        )
            .get()
            .build(),
        BackupGenerateKeyResponse::class.java,
        "key",
    )

    /**
     * The limit must stay LIST_PAGE_SIZE, because getCompleteManifest detects the last page by
     * comparing against that constant.
     */
    private fun getBackupList(
        socialToken: String,
        backupDateCursor: String?,
    ) = executeJson(
        authenticatedRequest(
            socialToken,
            socialUrl(LIST_PATH)
                .newBuilder()
                .addQueryParameter(
                    "limit",
                    LIST_PAGE_SIZE.toString(),
                )
                .addQueryParameter(
                    "sort",
                    "asc",
                )
                .apply {
                    // The first page is requested without a cursor.
                    backupDateCursor?.let {
                        addQueryParameter(
                            "cursor",
                            it,
                        )
                    }
                }
                .build(),
        )
            .get()
            .build(),
        BackupGetListResponse::class.java,
        "list",
    )

    /**
     * POST with a JSON body naming the file; the response supplies the presigned URL and size.
     */
    private fun getDownloadUrl(
        socialToken: String,
        fileId: String,
    ) = executeJson(
        authenticatedRequest(
            socialToken,
            DOWNLOAD_URL_PATH,
        )
            .post(
                JsonUtil.toJson(
                    BackupGetDownloadURLRequest(
                        fileId,
                    ),
                ).toRequestBody(
                    JSON_MEDIA_TYPE,
                ),
            )
            .build(),
        BackupGetDownloadURLResponse::class.java,
        "download-url",
    )

    /**
     * Checks the network, sends the request on the metadata client, requires a 2xx status, reads
     * at most MAX_METADATA_BYTES and parses the UTF-8 text into responseType. Logs show only the
     * operation name and status code, never the token or the body.
     */
    private fun <T> executeJson(
        request: Request,
        responseType: Class<T>,
        operation: String,
    ): T {
        ensureNetworkAvailable()
        Log.i(
            TAG,
            "Link Cloud $operation request started",
        )
        FirebasePerfOkHttpClient
            .execute(metadataClient.newCall(request))
            .use { response ->
                Log.i(
                    TAG,
                    "Link Cloud $operation response: HTTP ${response.code}",
                )
                // Non-2xx statuses become CloudBackupHttpException, whose code toAuthBackupError
                // maps.
                if (!response.isSuccessful) {
                    throw CloudBackupHttpException(
                        response.code,
                    )
                }
                // A missing body is a protocol error; an oversized one fails inside
                // readBoundedMetadata.
                val encoded =
                    response.body?.byteStream()
                        ?.use(::readBoundedMetadata)
                        ?: throw CloudBackupProtocolException(
                            "Empty Link Cloud response",
                        )
                // Any parse failure is wrapped as a protocol error, which maps to UNKNOWN.
                return runCatching {
                    JsonUtil.fromJsonResponse(
                        String(
                            encoded,
                            Charsets.UTF_8,
                        ),
                        responseType,
                    )
                }.getOrElse { error ->
                    throw CloudBackupProtocolException(
                        "Invalid Link Cloud response",
                        error,
                    )
                }
            }
    }

    /**
     * Reads the whole stream into memory but fails as soon as the total would pass the limit.
     */
    private fun readBoundedMetadata(
        input: InputStream,
    ): ByteArray {
        val output =
            ByteArrayOutputStream()
        val buffer =
            ByteArray(METADATA_BUFFER_BYTES)
        while (true) {
            val bytesRead =
                input.read(buffer)
            if (bytesRead < 0) {
                break
            }
            // Checked before writing, so exactly 512 KiB is accepted and one byte more is
            // rejected.
            if (
                output.size() +
                bytesRead >
                MAX_METADATA_BYTES
            ) {
                throw CloudBackupProtocolException(
                    "Link Cloud response is too large",
                )
            }
            output.write(
                buffer,
                0,
                bytesRead,
            )
        }
        return output.toByteArray()
    }

    /**
     * Resolves a path against the base URL and delegates to the HttpUrl overload.
     */
    private fun authenticatedRequest(
        socialToken: String,
        path: String,
    ): Request.Builder =
        authenticatedRequest(
            socialToken,
            socialUrl(path),
        )

    /**
     * Every API request carries the bearer token, the device's default language and a fresh trace
     * ID.
     */
    private fun authenticatedRequest(
        socialToken: String,
        url: HttpUrl,
    ): Request.Builder =
        Request.Builder()
            .url(url)
            .header(
                "Authorization",
                "Bearer $socialToken",
            )
            .header(
                "lang",
                Locale.getDefault()
                    .language,
            )
            .header(
                "uber-trace-id",
                createTraceId(),
            )

    /**
     * encodedPath replaces the whole path of the base URL, so any path in the configured address
     * is not kept.
     */
    private fun socialUrl(
        path: String,
    ): HttpUrl =
        baseUrl.newBuilder()
            .encodedPath(path)
            .build()

    /**
     * Throws CloudBackupNetworkException, which maps to NETWORK_UNAVAILABLE.
     */
    private fun ensureNetworkAvailable() {
        if (
            !networkAvailability.isAvailable()
        ) {
            throw CloudBackupNetworkException()
        }
    }

    /**
     * processedBytes is estimated from the percentage, not measured: totalBytes 1000 at 55 percent
     * gives 550. A negative total becomes 0, and the percentage is clamped to 0..100.
     */
    private fun progress(
        phase: AuthBackupRestorePhase,
        percent: Int,
        totalBytes: Long,
    ): CloudBackupRestoreEvent.Progress =
        CloudBackupRestoreEvent.Progress(
            phase = phase,
            processedBytes =
                totalBytes
                    .coerceAtLeast(0L) *
                    percent.coerceIn(0, 100) /
                    100,
            totalBytes =
                totalBytes.coerceAtLeast(0L),
            percent = percent.coerceIn(0, 100),
        )

    /**
     * Integer math capped at 99, so only the finalized-checkpoint path reports 100. Example:
     * percent(5, 9) = 55.
     */
    private fun percent(
        completedUnits: Int,
        totalUnits: Int,
    ): Int =
        (completedUnits * 99 /
            totalUnits.coerceAtLeast(1))
            .coerceIn(0, 99)

    /**
     * Same descriptor shape as findLatest's server path, built from stored checkpoint values.
     */
    private fun AuthV2CloudRestoreCheckpoint
        .toDescriptor():
        AuthBackupDescriptor =
        AuthBackupDescriptor(
            stableId = CLOUD_BACKUP_STABLE_ID,
            source =
                AuthBackupSource.LINK_CLOUD,
            sizeBytes =
                totalSizeBytes.takeIf { it > 0L },
            createdAtEpochMillis =
                createdAtEpochMillis,
        )

    /**
     * listFiles returns null when the directory does not exist, and then nothing is deleted. Only
     * regular files ending in .backup are removed.
     */
    private fun cleanupTemporaryFiles() {
        File(
            appContext.cacheDir,
            TEMP_DIRECTORY,
        )
            .listFiles()
            ?.filter {
                it.isFile &&
                    it.name.endsWith(
                        ".backup",
                    )
            }
            ?.forEach { it.delete() }
    }

    /**
     * Hex of the first 12 bytes of the SHA-256 digest, giving 24 characters. Java formats a
     * negative Byte with %02x as its unsigned value, so each byte gives two digits.
     */
    private fun safeHash(
        value: String,
    ): String {
        val digest =
            MessageDigest
                .getInstance("SHA-256")
                .digest(
                    value.toByteArray(
                        Charsets.UTF_8,
                    ),
                )
        return digest.take(12)
            .joinToString("") {
                String.format(
                    Locale.US,
                    "%02x",
                    it,
                )
            }
    }

    /**
     * Accepts HTTPS URLs with no username or password; any host passes.
     */
    private fun HttpUrl.isSafeDownloadUrl():
        Boolean =
        isHttps &&
            username.isEmpty() &&
            password.isEmpty()

    /**
     * Joins 16 hex characters from one random UUID and 8 from another, followed by ":0:1".
     */
    private fun createTraceId():
        String =
        "${UUID.randomUUID()
            .toString()
            .replace("-", "")
            .take(16)}:" +
            "${UUID.randomUUID()
                .toString()
                .replace("-", "")
                .take(8)}:0:1"

    /**
     * Trims fractional seconds to three digits when a zone follows, so ".123456Z" becomes ".123Z",
     * then tries three formats in order with strict parsing. The first two read the zone from the
     * text; the last has none and is read as UTC. Returns null for null, blank or unrecognised
     * input.
     */
    private fun parseServerDate(
        value: String?,
    ): Long? {
        val normalized =
            value
                ?.takeIf { it.isNotBlank() }
                ?.replace(
                    Regex(
                        "(\\.\\d{3})\\d+(?=Z|[+-])",
                    ),
                    "$1",
                ) ?: return null
        return listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd HH:mm:ss",
        ).firstNotNullOfOrNull { pattern ->
            runCatching {
                // SimpleDateFormat is not thread-safe, so a new instance is created for each
                // attempt.
                SimpleDateFormat(
                    pattern,
                    Locale.US,
                )
                    .apply {
                        isLenient = false
                        timeZone =
                            TimeZone.getTimeZone(
                                "UTC",
                            )
                    }
                    .parse(normalized)
                    ?.time
            }.getOrNull()
        }
    }

    /**
     * All of this class's exceptions extend IOException, so they are tested before the generic
     * IOException branch; otherwise every one of them would become NETWORK_UNAVAILABLE. Any other
     * IOException, wherever it came from, is reported as NETWORK_UNAVAILABLE.
     */
    private fun Throwable.toAuthBackupError():
        AuthBackupError =
        when (this) {
            is CloudBackupSessionException ->
                AuthBackupError.SESSION_EXPIRED
            is CloudBackupNotFoundException ->
                AuthBackupError.FILE_NOT_FOUND
            is CloudBackupStorageException ->
                AuthBackupError.NOT_ENOUGH_STORAGE
            is CloudBackupCorruptException ->
                AuthBackupError
                    .INVALID_PASSPHRASE_OR_CORRUPT
            is CloudBackupHttpException ->
                when (code) {
                    // The server rejected the token.
                    401, 403 ->
                        AuthBackupError
                            .SESSION_EXPIRED
                    404, 410 ->
                        AuthBackupError
                            .FILE_NOT_FOUND
                    // A 408 request timeout is treated as a network problem.
                    408 ->
                        AuthBackupError
                            .NETWORK_UNAVAILABLE
                    // Example: HTTP 503 falls in 500..599 and gives SERVICE_UNAVAILABLE, while 400
                    // falls to UNKNOWN.
                    425, 429, in 500..599 ->
                        AuthBackupError
                            .SERVICE_UNAVAILABLE
                    else -> AuthBackupError.UNKNOWN
                }
            is CloudBackupProtocolException ->
                AuthBackupError.UNKNOWN
            is CloudBackupNetworkException,
            is UnknownHostException,
            is ConnectException,
            is NoRouteToHostException,
            is SocketTimeoutException,
            is SSLException,
            is IOException ->
                AuthBackupError
                    .NETWORK_UNAVAILABLE
            else -> AuthBackupError.UNKNOWN
        }

    /**
     * Result of paging: message file IDs in listing order, plus an optional settings file ID.
     */
    data class CloudManifest(
        val messageFileIds: List<String>,
        val settingsFileId: String?,
    )

    /**
     * Raised when the bootstrap record is missing, unreadable, unverified or has changed
     * requestId; maps to SESSION_EXPIRED.
     */
    class CloudBackupSessionException(
        cause: Throwable? = null,
    ) : IOException(
            "Auth V2 session is unavailable",
            cause,
        )

    /**
     * Raised by ensureNetworkAvailable.
     */
    class CloudBackupNetworkException :
        IOException(
            "Link Cloud network is unavailable",
        )

    /**
     * The server has no enabled, non-empty backup.
     */
    class CloudBackupNotFoundException :
        IOException(
            "Link Cloud backup is unavailable",
        )

    /**
     * Free space is below the object size plus MIN_FREE_STORAGE_BYTES.
     */
    class CloudBackupStorageException :
        IOException(
            "Insufficient storage for Link Cloud restore",
        )

    /**
     * Carries the HTTP status so toAuthBackupError can map it by code.
     */
    class CloudBackupHttpException(
        val code: Int,
    ) : IOException(
            "Link Cloud HTTP $code",
        )

    /**
     * Wraps an IOException thrown during import.
     */
    class CloudBackupCorruptException(
        cause: Throwable,
    ) : IOException(
            "Link Cloud backup is invalid",
            cause,
        )

    /**
     * A malformed, oversized or inconsistent server response; maps to UNKNOWN.
     */
    class CloudBackupProtocolException(
        message: String,
        cause: Throwable? = null,
    ) : IOException(message, cause)

    internal companion object {
        /**
         * The only ID that restore accepts and that every descriptor here reports.
         */
        const val CLOUD_BACKUP_STABLE_ID =
            "link-cloud-auth-v2"

        /**
         * Absolute paths that replace the base URL's path in socialUrl.
         */
        private const val STATUS_PATH =
            "/api/v1/backup/get-status"
        private const val KEY_PATH =
            "/api/v1/backup/get-encrypted-key"
        private const val LIST_PATH =
            "/api/v1/backup/list"
        private const val DOWNLOAD_URL_PATH =
            "/api/v1/backup/get-download-url"
        private const val TAG =
            "AuthV2CloudBackup"
        private const val TEMP_DIRECTORY =
            "auth_v2_cloud_restore"
        private const val CONNECT_TIMEOUT_SECONDS =
            10L
        private const val METADATA_TIMEOUT_SECONDS =
            30L
        private const val DOWNLOAD_TIMEOUT_MINUTES =
            5L
        /**
         * Read sizes: each 64 KiB download read produces one progress event.
         */
        private const val DOWNLOAD_BUFFER_BYTES =
            64 * 1024
        private const val METADATA_BUFFER_BYTES =
            8 * 1024
        /**
         * Cap on any JSON API response body.
         */
        private const val MAX_METADATA_BYTES =
            512 * 1024
        /**
         * Requested page size, also used to recognise the last page.
         */
        private const val LIST_PAGE_SIZE = 30
        /**
         * At 30 IDs per page this allows up to 2,070 listed IDs, more than MAX_CLOUD_FILES.
         */
        private const val MAX_LIST_PAGES = 69
        private const val MAX_CLOUD_FILES = 2_048
        /**
         * 64 GiB per downloaded object.
         */
        private const val MAX_CLOUD_FILE_BYTES =
            64L * 1024L * 1024L * 1024L
        /**
         * 16 MiB kept free beyond the object's size.
         */
        private const val MIN_FREE_STORAGE_BYTES =
            16L * 1024L * 1024L
        /**
         * Content type of the download-url request body.
         */
        private val JSON_MEDIA_TYPE =
            "application/json; charset=utf-8"
                .toMediaType()
    }
}
