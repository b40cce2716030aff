/*
 * Maps a saved auth checkpoint to the point where the flow can resume and to the screen it opens
 * first.
 */
package org.elvefen.authv2.domain

/**
 * Checkpoints up to PERMISSIONS_REVIEWED are kept as they are, and any later one falls back to
 * PERMISSIONS_REVIEWED. For example, OTP_VERIFIED becomes PERMISSIONS_REVIEWED, which
 * initialDestination sends to PHONE.
 */
fun AuthCheckpoint.restorableWithoutSensitiveStorage(): AuthCheckpoint {
    return when (this) {
        AuthCheckpoint.STARTED,
        AuthCheckpoint.WELCOME_ACCEPTED,
        AuthCheckpoint.PERMISSIONS_REVIEWED -> this

        AuthCheckpoint.PHONE_ENTERED,
        AuthCheckpoint.PHONE_CONFIRMED,
        AuthCheckpoint.OTP_VERIFIED,
        AuthCheckpoint.BACKUP_DECIDED,
        AuthCheckpoint.LOCAL_ACCOUNT_COMMITTED,
        AuthCheckpoint.PROFILE_CONFIRMED -> AuthCheckpoint.PERMISSIONS_REVIEWED
    }
}

/**
 * Every checkpoint from PERMISSIONS_REVIEWED onward opens on PHONE. The exhaustive when makes any
 * added checkpoint need an explicit screen here.
 */
fun AuthCheckpoint.initialDestination(): AuthDestination {
    return when (this) {
        AuthCheckpoint.STARTED -> AuthDestination.WELCOME
        AuthCheckpoint.WELCOME_ACCEPTED -> AuthDestination.PERMISSIONS

        AuthCheckpoint.PERMISSIONS_REVIEWED,
        AuthCheckpoint.PHONE_ENTERED,
        AuthCheckpoint.PHONE_CONFIRMED,
        AuthCheckpoint.OTP_VERIFIED,
        AuthCheckpoint.BACKUP_DECIDED,
        AuthCheckpoint.LOCAL_ACCOUNT_COMMITTED,
        AuthCheckpoint.PROFILE_CONFIRMED -> AuthDestination.PHONE
    }
}
