/*
 * Lists nine checkpoints, and reordering the constants changes each one's ordinal value.
 */
package org.elvefen.authv2.domain

enum class AuthCheckpoint {
    STARTED,
    WELCOME_ACCEPTED,
    PERMISSIONS_REVIEWED,
    PHONE_ENTERED,
    PHONE_CONFIRMED,
    OTP_VERIFIED,
    BACKUP_DECIDED,
    LOCAL_ACCOUNT_COMMITTED,
    PROFILE_CONFIRMED
}
