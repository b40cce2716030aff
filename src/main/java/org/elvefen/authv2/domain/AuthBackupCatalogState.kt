/*
 * Closed set of four catalog states, so exhaustive when expressions must handle each one.
 */
package org.elvefen.authv2.domain

sealed interface AuthBackupCatalogState {
    data object NotRequested : AuthBackupCatalogState
    data object Loading : AuthBackupCatalogState
    /**
     * Only state that carries data; the list may be empty.
     */
    data class Ready(val backups: List<AuthBackupDescriptor>) : AuthBackupCatalogState
    data object Unavailable : AuthBackupCatalogState
}
