/*
 * Lists the outcomes of finalizing an account: a pending profile on success, or one of four
 * distinct failure cases.
 */
package org.elvefen.authv2.data

sealed interface AuthV2AccountFinalizationResult {
  data class Success(
    val profile: AuthV2PendingProfile,
  ) : AuthV2AccountFinalizationResult

  data object RetryableNetworkFailure : AuthV2AccountFinalizationResult

  data object ConflictingLocalAccount : AuthV2AccountFinalizationResult

  data object MissingVerifiedSession : AuthV2AccountFinalizationResult

  data object LocalStateFailure : AuthV2AccountFinalizationResult
}
