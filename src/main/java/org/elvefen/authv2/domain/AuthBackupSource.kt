package org.elvefen.authv2.domain

/**
 * Backup origin; only two sources exist, LINK_CLOUD and LOCAL.
 */
internal enum class AuthBackupSource {
    LINK_CLOUD,
    LOCAL
}
