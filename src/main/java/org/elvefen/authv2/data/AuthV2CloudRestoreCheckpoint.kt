/*
 * Holds restore progress as an immutable value: the key, message file ids, an optional settings
 * file id, and counters and flags that default to zero, false or null.
 */
package org.elvefen.authv2.data

data class AuthV2CloudRestoreCheckpoint(
    val encryptionKey: String,
    val messageFileIds: List<String>,
    val settingsFileId: String?,
    val completedMessageCount: Int = 0,
    val settingsImported: Boolean = false,
    val finalizationComplete: Boolean = false,
    val totalSizeBytes: Long = 0,
    val createdAtEpochMillis: Long? = null,
)
