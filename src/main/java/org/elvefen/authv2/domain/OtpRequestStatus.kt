/*
 * States of a code request, starting at IDLE; REQUESTING marks one in flight.
 */
package org.elvefen.authv2.domain

enum class OtpRequestStatus {
    IDLE,
    REQUESTING,
    NETWORK_UNAVAILABLE,
    SERVICE_UNAVAILABLE,
    RATE_LIMITED,
    PROVIDER_UNAVAILABLE,
    PREMIUM_REQUIRED,
    DISABLED,
    REJECTED,
    PROTOCOL_FAILURE
}
