/*
 * Closed set of one-shot requests the auth flow hands to its host, such as navigation, pickers,
 * sign-in and billing launches. Ten are payload-free singletons, and four carry the data the host
 * needs to act.
 */
package org.elvefen.authv2.domain

sealed interface AuthV2Effect {
    data object OpenMain : AuthV2Effect
    data object Finish : AuthV2Effect
    data object StartSmsRetriever : AuthV2Effect
    data object HideKeyboard : AuthV2Effect
    data object LaunchTransfer : AuthV2Effect
    data object LaunchLocalBackupPicker : AuthV2Effect
    data object LaunchLocalBackupDirectoryPicker : AuthV2Effect
    data object LaunchGoogleAuthentication : AuthV2Effect
    data object LaunchGoogleLinkAuthentication : AuthV2Effect
    data object ClearGoogleAuthenticationSession : AuthV2Effect
    data class LaunchPasskeyRegistration(val requestJson: String) : AuthV2Effect
    data class LaunchPasskeyAuthentication(
        val requestJson: String,
        val preferImmediatelyAvailableCredentials: Boolean
    ) : AuthV2Effect

    data class LaunchPremiumBilling(val localId: String) : AuthV2Effect

    /**
     * isRetry defaults to false, so a first request needs only the permission.
     */
    data class RequestSystemPermission(
        val permission: AuthPermission,
        val isRetry: Boolean = false
    ) : AuthV2Effect
}
