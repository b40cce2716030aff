// The JSON bodies of the social server's cloud backup endpoints (/api/v1/backup/...), read with
// Gson (Retrofit) and the host's JsonUtil (stand in for the missing host library classes). Field
// names are the JSON keys.
package org.whispersystems.signalservice.api.backup

/** Answer of /backup/enable: whether cloud backup is now on. */
data class BackupEnableResponse(
  val isEnabled: Boolean? = null
)

/** Answer of /backup/disable: whether cloud backup is still on. */
data class BackupDisableResponse(
  val isEnabled: Boolean? = null
)

/** Answer of /backup/get-encrypted-key: the key the backup files are encrypted with. */
data class BackupGenerateKeyResponse(
  val encryptionKey: String? = null
)

/** Answer of /backup/get-status. [lastBackupDate] is an ISO-8601 date. */
data class BackupGetStatusResponse(
  val isEnabled: Boolean? = null,
  val backupCount: Int = 0,
  val totalSizeBytes: Long = 0,
  val lastBackupDate: String? = null
)

/** One page of /backup/list: the message backup files, and the settings file. */
data class BackupGetListResponse(
  val backups: List<BackupFile>? = null,
  val backupSettings: BackupFile? = null
) {
  /** A stored file; [backupDate] (ISO-8601) is also the cursor of the next page. */
  data class BackupFile(
    val fileId: String? = null,
    val backupDate: String? = null,
    val sizeBytes: Long = 0
  )
}

/** Body of /backup/get-download-url. */
data class BackupGetDownloadURLRequest(
  val fileId: String
)

/** Answer of /backup/get-download-url: a presigned URL of the file and its size. */
data class BackupGetDownloadURLResponse(
  val presignedUrl: String? = null,
  val sizeBytes: Long = 0
)
