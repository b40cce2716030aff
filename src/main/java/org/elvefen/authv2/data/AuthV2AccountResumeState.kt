/*
 * Names the point an unfinished account setup resumes from: nothing pending, one of three stages
 * that carry the pending profile, finishing passkey or federated sign-in, or a state where
 * recovery is unavailable.
 */
package org.elvefen.authv2.data

sealed interface AuthV2AccountResumeState {
    data object None : AuthV2AccountResumeState

    data class ProfileFinalizationRequired(
        val profile: AuthV2PendingProfile,
    ) : AuthV2AccountResumeState

    data class BackupDecisionRequired(
        val profile: AuthV2PendingProfile,
    ) : AuthV2AccountResumeState

    data class AccountFinalizationRequired(
        val profile: AuthV2PendingProfile,
    ) : AuthV2AccountResumeState

    data object PasskeyAuthenticationCompletionRequired : AuthV2AccountResumeState

    data object FederatedAuthenticationCompletionRequired : AuthV2AccountResumeState

    data object RecoveryUnavailable : AuthV2AccountResumeState
}
