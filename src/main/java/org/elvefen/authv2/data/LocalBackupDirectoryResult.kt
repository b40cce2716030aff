/*
 * Outcome of setting the directory for future local backups, carrying the error on failure.
 */
package org.elvefen.authv2.data

import org.elvefen.authv2.domain.AuthBackupError

sealed interface LocalBackupDirectoryResult {
    data object Success : LocalBackupDirectoryResult

    data class Failure(val error: AuthBackupError) : LocalBackupDirectoryResult
}
