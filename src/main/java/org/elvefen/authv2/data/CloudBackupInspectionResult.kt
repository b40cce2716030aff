/*
 * Carries a backup lookup outcome: either a described backup on success or a domain error on
 * failure.
 */
package org.elvefen.authv2.data

import org.elvefen.authv2.domain.AuthBackupDescriptor
import org.elvefen.authv2.domain.AuthBackupError

internal sealed interface CloudBackupInspectionResult {
    data class Success(
        val backup: AuthBackupDescriptor,
    ) : CloudBackupInspectionResult

    data class Failure(
        val error: AuthBackupError,
    ) : CloudBackupInspectionResult
}
