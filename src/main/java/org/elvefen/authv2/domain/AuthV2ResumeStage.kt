package org.elvefen.authv2.domain

/**
 * RECOVERY_UNAVAILABLE is a failure state, not a step of the flow.
 */
enum class AuthV2ResumeStage {
    BACKUP_DECISION_REQUIRED,

    /** Verification has produced state, but the PIN/account boundary is not committed. */
    ACCOUNT_FINALIZATION_REQUIRED,

    /** The account exists; only the optional profile checkpoint remains. */
    PROFILE_FINALIZATION_REQUIRED,

    /** A startup-safe progress hint indicated auth, but the durable checkpoint cannot be read. */
    RECOVERY_UNAVAILABLE
}
