/*
 * Outcome of inspecting a local backup: either its descriptor or the error that stopped the
 * inspection.
 */
package org.elvefen.authv2.data

import org.elvefen.authv2.domain.AuthBackupDescriptor
import org.elvefen.authv2.domain.AuthBackupError

sealed interface LocalBackupInspectionResult {
    data class Success(val backup: AuthBackupDescriptor) : LocalBackupInspectionResult

    data class Failure(val error: AuthBackupError) : LocalBackupInspectionResult
}
