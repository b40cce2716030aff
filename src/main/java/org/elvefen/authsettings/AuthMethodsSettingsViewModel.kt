package org.elvefen.authsettings

/**
 * No else branch, so this when compiles only while every result kind is listed; a new kind must be
 * mapped here.
 */
private fun org.elvefen.authv2.data.AuthMethodsResult<*>.toUiError(): AuthMethodsUiError {
    return when (this) {
        org.elvefen.authv2.data.AuthMethodsResult.NetworkFailure -> AuthMethodsUiError.NETWORK
        org.elvefen.authv2.data.AuthMethodsResult.AuthenticationRequired -> AuthMethodsUiError.AUTHENTICATION_REQUIRED
        // Both recent-auth results ask for the same re-authentication, so they share one error.
        org.elvefen.authv2.data.AuthMethodsResult.RecentAuthRequired,
        org.elvefen.authv2.data.AuthMethodsResult.RecentAuthExpired -> AuthMethodsUiError.RECENT_AUTH_EXPIRED
        org.elvefen.authv2.data.AuthMethodsResult.Conflict -> AuthMethodsUiError.GOOGLE_CONFLICT
        org.elvefen.authv2.data.AuthMethodsResult.PasskeyLimitReached -> AuthMethodsUiError.PASSKEY_LIMIT
        // Unmet protection requirements are shown as removing the last sign-in method.
        org.elvefen.authv2.data.AuthMethodsResult.ProtectionRequirementsNotMet -> AuthMethodsUiError.LAST_SIGN_IN_METHOD
        org.elvefen.authv2.data.AuthMethodsResult.RateLimited -> AuthMethodsUiError.RATE_LIMITED
        org.elvefen.authv2.data.AuthMethodsResult.NotLinked,
        org.elvefen.authv2.data.AuthMethodsResult.DependencyUnavailable,
        org.elvefen.authv2.data.AuthMethodsResult.Rejected,
        org.elvefen.authv2.data.AuthMethodsResult.ProtocolFailure,
        is org.elvefen.authv2.data.AuthMethodsResult.Success -> AuthMethodsUiError.SERVER
        org.elvefen.authv2.data.AuthMethodsResult.DeliveryUnknown -> AuthMethodsUiError.DELIVERY_UNKNOWN
    }
}
