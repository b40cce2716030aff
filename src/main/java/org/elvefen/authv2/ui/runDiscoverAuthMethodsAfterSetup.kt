/*
 * Loads the account's existing sign-in methods after setup and turns the outcome into a discovery
 * intent for the view model. Any result other than success is logged and reported as a failed
 * discovery, and onboarding continues.
 */
package org.elvefen.authv2.ui

import org.elvefen.authv2.data.AuthMethodsRepository
import org.elvefen.authv2.data.AuthMethodsResult
import org.elvefen.authv2.domain.AuthV2Intent
import org.signal.core.util.logging.Log
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

internal suspend fun AuthCoordinatorViewModel.runDiscoverAuthMethodsAfterSetup(
    repository: AuthMethodsRepository
) {
    when (val result = repository.load()) {
        is AuthMethodsResult.Success -> {
            val methods = result.value
            val hasPasskeys = methods.passkeys.isNotEmpty()
            val hasGoogle = methods.federatedIdentities.any {
                it.provider == AuthV2Protos.FederatedIdentityProvider.FEDERATED_IDENTITY_PROVIDER_GOOGLE
            }
            // The arguments are positional: whether any passkey exists, then a flag that is true
            // only when the device supports passkeys and none exist, then whether no Google
            // identity is linked. For example, a supported device with zero passkeys and no Google
            // identity gives false, true, true.
            applyAuthMethodsDiscovery(
                AuthV2Intent.AuthMethodsDiscovered(
                    hasPasskeys,
                    isPasskeySupported && !hasPasskeys,
                    !hasGoogle
                )
            )
        }
        else -> {
            Log.w("AuthV2Otp", "Auth method discovery failed after account setup; continuing onboarding")
            applyAuthMethodsDiscovery(AuthV2Intent.AuthMethodsDiscoveryFailed)
        }
    }
}
