/*
 * Enumerates twelve Google flow states, from IDLE through pending and failure outcomes; the
 * constants carry no data.
 */
package org.elvefen.authv2.domain

enum class AuthGoogleStatus {
    IDLE,
    AWAITING_SYSTEM_UI,
    SUBMITTING,
    DELIVERY_UNKNOWN,
    RETRYABLE_COMPLETION,
    AUTHENTICATION_FAILED,
    IDENTITY_NOT_LINKED,
    FEDERATED_CONFLICT,
    NO_CREDENTIAL,
    UNAVAILABLE,
    RATE_LIMITED,
    FAILED
}
