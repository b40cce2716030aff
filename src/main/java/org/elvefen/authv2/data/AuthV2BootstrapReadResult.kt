/*
 * The result of a bootstrap read: nothing stored, a decoded record, or the error that stopped
 * decoding.
 */
package org.elvefen.authv2.data

sealed interface AuthV2BootstrapReadResult {
    data object Empty : AuthV2BootstrapReadResult

    data class Ready(
        val record: AuthV2BootstrapRecord,
    ) : AuthV2BootstrapReadResult

    data class Unreadable(
        val cause: Throwable,
    ) : AuthV2BootstrapReadResult
}
