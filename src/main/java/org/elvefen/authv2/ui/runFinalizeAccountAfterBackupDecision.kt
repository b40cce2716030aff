/*
 * Finalizes the account once the backup decision is made and passes the outcome through the
 * reducer. It then saves a checkpoint of the new state. Only on success does it go on, either to
 * existing-profile finalization or to auth method discovery.
 */
package org.elvefen.authv2.ui

import org.elvefen.authv2.data.AuthV2AccountFinalizationResult
import org.elvefen.authv2.data.AuthV2AccountFinalizer
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2Reducer

internal suspend fun AuthCoordinatorViewModel.runFinalizeAccountAfterBackupDecision(
    finalizer: AuthV2AccountFinalizer
) {
    val result = finalizer.finalizeAfterBackupDecision()
    // Captured before the mapping so the follow-up branch below can run after the state has been
    // reduced and saved.
    val success = result is AuthV2AccountFinalizationResult.Success
    val intent = when (result) {
        is AuthV2AccountFinalizationResult.Success -> {
            AuthV2Intent.AccountFinalized
        }
        // Every failure kind maps to the same intent. This `when` has no `else`, so any new result
        // kind must be listed here for it to compile.
        AuthV2AccountFinalizationResult.MissingVerifiedSession,
        AuthV2AccountFinalizationResult.ConflictingLocalAccount,
        AuthV2AccountFinalizationResult.RetryableNetworkFailure,
        AuthV2AccountFinalizationResult.LocalStateFailure -> {
            AuthV2Intent.AccountFinalizationFailed
        }
    }
    // Both outcomes are reduced and checkpointed, so a failed finalization is persisted too.
    // `hasExistingProfile` is read from the state just reduced.
    mutableState.value = AuthV2Reducer.reduce(mutableState.value, intent)
    persistSafeCheckpoint(mutableState.value.checkpoint)
    if (success) {
        if (mutableState.value.hasExistingProfile) {
            finalizeExistingProfileIfReady()
        } else {
            discoverAuthMethodsAfterSetup()
        }
    }
}
