/*
 * Screen-level error kinds stored in state; each repository, gateway and platform result is mapped
 * to one of these.
 */
package org.elvefen.authsettings

enum class AuthMethodsUiError {
    NETWORK,
    AUTHENTICATION_REQUIRED,
    RECENT_AUTH_EXPIRED,
    GOOGLE_CONFLICT,
    LAST_SIGN_IN_METHOD,
    PASSKEY_LIMIT,
    CREDENTIAL_UNAVAILABLE,
    DELIVERY_UNKNOWN,
    RATE_LIMITED,
    SERVER
}
