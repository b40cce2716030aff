/*
 * Describes one backup by stable id and source; size and creation time default to null, and the
 * selection flag defaults to false.
 */
package org.elvefen.authv2.domain

data class AuthBackupDescriptor(
    val stableId: String,
    val source: AuthBackupSource,
    val sizeBytes: Long? = null,
    val createdAtEpochMillis: Long? = null,
    val requiresUserSelection: Boolean = false,
)
