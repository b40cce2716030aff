/*
 * Defines eleven fixed failure reasons for backup handling, with UNKNOWN as the catch-all; the
 * constants carry no data.
 */
package org.elvefen.authv2.domain

enum class AuthBackupError {
    FILE_PICKER_UNAVAILABLE,
    FILE_NOT_FOUND,
    FILE_NOT_READABLE,
    UNSUPPORTED_FILE,
    INVALID_PASSPHRASE_OR_CORRUPT,
    NEWER_APP_REQUIRED,
    NETWORK_UNAVAILABLE,
    SERVICE_UNAVAILABLE,
    SESSION_EXPIRED,
    NOT_ENOUGH_STORAGE,
    UNKNOWN
}
