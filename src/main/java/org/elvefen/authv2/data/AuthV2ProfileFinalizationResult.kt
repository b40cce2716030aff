/*
 * Outcomes a profile finalization can report: success, a missing account session, a retryable
 * network failure, or a local state failure.
 */
package org.elvefen.authv2.data

sealed interface AuthV2ProfileFinalizationResult {
    data object Success : AuthV2ProfileFinalizationResult

    data object MissingAccountSession : AuthV2ProfileFinalizationResult

    data object RetryableNetworkFailure : AuthV2ProfileFinalizationResult

    data object LocalStateFailure : AuthV2ProfileFinalizationResult
}
