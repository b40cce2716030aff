package org.elvefen.authv2.domain

/**
 * Defaults describe an idle restore: zero bytes, zero percent, no estimate.
 */
data class AuthBackupRestoreState(
    val phase: AuthBackupRestorePhase = AuthBackupRestorePhase.IDLE,
    val processedBytes: Long = 0,
    val totalBytes: Long = 0,
    /** Integer percentage of restore progress. */
    val progressPercent: Int = 0,
    /**
     * Remaining-time estimate in seconds, or null when there is none.
     */
    val etaSeconds: Int? = null
)
