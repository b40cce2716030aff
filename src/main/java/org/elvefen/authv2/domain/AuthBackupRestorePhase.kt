/*
 * Lists eight phases in declaration order, from IDLE to COMPLETE or FAILED.
 */
package org.elvefen.authv2.domain

/**
 * Product-level restore phases.
 */
enum class AuthBackupRestorePhase {
    IDLE,
    PREPARING,
    DOWNLOADING,
    VERIFYING,
    IMPORTING,
    FINALIZING,
    COMPLETE,
    FAILED
}
