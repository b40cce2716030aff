/*
 * Enumerates thirteen passkey flow states, covering pending, expiry, limit and failure outcomes,
 * with no data.
 */
package org.elvefen.authv2.domain

enum class AuthPasskeyStatus {
    IDLE,
    PREPARING,
    AWAITING_SYSTEM_UI,
    COMPLETING,
    DELIVERY_UNKNOWN,
    RETRYABLE_COMPLETION,
    NO_CREDENTIAL,
    UNAVAILABLE,
    RATE_LIMITED,
    CEREMONY_EXPIRED,
    EXPIRED,
    LIMIT_REACHED,
    FAILED
}
