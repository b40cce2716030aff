/*
 * Stand-in backend (see BackendStub): the cloud backup of an account (/api/v1/backup/...): its status, the key
 * its files are encrypted with, the list of files (messages, oldest first, paged by date; and the settings
 * file) and presigned download addresses in the storage (UploadRoutes), served over HTTPS. The files are
 * what an earlier install of the account put there ([CloudBackups.add]).
 */
package backend.stub

import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.whispersystems.signalservice.api.backup.BackupGenerateKeyResponse
import org.whispersystems.signalservice.api.backup.BackupGetDownloadURLRequest
import org.whispersystems.signalservice.api.backup.BackupGetDownloadURLResponse
import org.whispersystems.signalservice.api.backup.BackupGetListResponse
import org.whispersystems.signalservice.api.backup.BackupGetStatusResponse

class CloudBackups(private val stub: BackendStub) {
  class File(val id: String, val date: Instant, val size: Long, val settings: Boolean)
  class Account(val key: String) {
    @Volatile var enabled = true
    val files: MutableList<File> = CopyOnWriteArrayList()
  }
  val accounts = ConcurrentHashMap<Int, Account>()

  /** The account's backup, with a new key (hex) on first use. */
  fun of(user: BackendStub.User): Account = accounts.computeIfAbsent(user.id) {
    Account(ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) })
  }

  /** Stores an encrypted backup file of [user]: a messages file, or the settings file. */
  fun add(user: BackendStub.User, bytes: ByteArray, settings: Boolean = false): File {
    val file = File(UUID.randomUUID().toString(), Instant.now().truncatedTo(ChronoUnit.MILLIS), bytes.size.toLong(), settings)
    stub.storage.files[path(file)] = java.io.ByteArrayOutputStream().apply { write(bytes) }
    of(user).files += file
    return file
  }

  fun path(file: File) = "backup/${file.id}"
}

val BackendStub.cloudBackups: CloudBackups get() = state(CloudBackups::class.java) { CloudBackups(this) }

internal fun BackendStub.cloudBackupRoutes() {
  fun messages(call: BackendStub.Call) = cloudBackups.of(call.me()).files.filter { !it.settings }.sortedBy { it.date }
  route("GET", "/api/v1/backup/get-status") { call ->
    val files = messages(call)
    json(BackupGetStatusResponse(cloudBackups.of(call.me()).enabled, files.size, files.sumOf { it.size }, files.lastOrNull()?.date?.toString()))
  }
  route("GET", "/api/v1/backup/get-encrypted-key") { call -> json(BackupGenerateKeyResponse(cloudBackups.of(call.me()).key)) }
  // Oldest first, [limit] a page; the cursor is the date of the last file of the page before.
  route("GET", "/api/v1/backup/list") { call ->
    val after = call.query["cursor"]?.let(Instant::parse)
    val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 30
    val page = messages(call).filter { after == null || it.date.isAfter(after) }.take(limit)
    val settings = cloudBackups.of(call.me()).files.lastOrNull { it.settings }
    json(BackupGetListResponse(page.map { BackupGetListResponse.BackupFile(it.id, it.date.toString(), it.size) },
      settings?.let { BackupGetListResponse.BackupFile(it.id, it.date.toString(), it.size) }))
  }
  route("POST", "/api/v1/backup/get-download-url") { call ->
    val fileId = read(call, BackupGetDownloadURLRequest::class.java).fileId
    val file = cloudBackups.of(call.me()).files.firstOrNull { it.id == fileId } ?: throw BackendStub.Status(404, "no backup file $fileId")
    json(BackupGetDownloadURLResponse("$tlsUrl/storage/${cloudBackups.path(file)}", file.size))
  }
}
