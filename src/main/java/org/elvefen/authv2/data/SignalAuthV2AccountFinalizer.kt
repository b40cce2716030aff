/*
 * Exposes an account finalizer that forwards both calls to a journaled finalizer, which pairs the
 * bootstrap store (encrypted by default) with finalization operations built from the same
 * application.
 */
package org.elvefen.authv2.data

import android.app.Application

class SignalAuthV2AccountFinalizer(
    application: Application,
    bootstrapStore: AuthV2BootstrapStore = EncryptedAuthV2BootstrapStore(application)
) : AuthV2AccountFinalizer {
    private val delegate = JournaledAuthV2AccountFinalizer(
        bootstrapStore = bootstrapStore,
        operations = SignalAuthV2FinalizationOperations(application)
    )

    override suspend fun finalizeAfterBackupDecision(): AuthV2AccountFinalizationResult {
        return delegate.finalizeAfterBackupDecision()
    }

    override suspend fun getResumeState(): AuthV2AccountResumeState {
        return delegate.getResumeState()
    }
}
