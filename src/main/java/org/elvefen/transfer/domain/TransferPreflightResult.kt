/*
 * Outcome of the preflight check: either ready, or one blocker carrying the permission to request
 * or the reason it is unavailable.
 */
package org.elvefen.transfer.domain

sealed interface TransferPreflightResult {
    data object Ready : TransferPreflightResult
    data class PermissionRequired(val permission: TransferPermission) : TransferPreflightResult
    data object LocationServicesDisabled : TransferPreflightResult
    data object WifiDisabled : TransferPreflightResult
    data class Unavailable(val reason: TransferUnavailableReason) : TransferPreflightResult
}
