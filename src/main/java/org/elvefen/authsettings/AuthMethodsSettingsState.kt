/*
 * Immutable snapshot of the auth-methods settings screen, replaced by copy on each change. isBusy
 * is true whenever any operation is set. googleIdentity returns the first linked identity whose
 * provider is Google, or null when none is linked.
 */
package org.elvefen.authsettings

import org.elvefen.authv2.data.AuthMethodPasskey
import org.elvefen.authv2.data.FederatedIdentity
import org.elvefen.authv2.platform.PasskeyCapability
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

data class AuthMethodsSettingsState(
    val isLoading: Boolean = true,
    val hasLoadedMethods: Boolean = false,
    val operation: AuthMethodsOperation? = null,
    val passkeys: List<AuthMethodPasskey> = emptyList(),
    val federatedIdentities: List<FederatedIdentity> = emptyList(),
    val passkeyCapability: PasskeyCapability = PasskeyCapability.AVAILABLE,
    val error: AuthMethodsUiError? = null,
    val loadError: AuthMethodsUiError? = null
) {
    val isBusy: Boolean get() = operation != null
    val googleIdentity: FederatedIdentity? get() = federatedIdentities.firstOrNull {
        it.provider == AuthV2Protos.FederatedIdentityProvider.FEDERATED_IDENTITY_PROVIDER_GOOGLE
    }
}
