/*
 * Lists the ten failure kinds an AuthTransportError can carry, from invalid arguments through
 * timeouts to protocol violations.
 */
package org.elvefen.authv2.domain

enum class AuthTransportFailure {
    INVALID_ARGUMENT,
    UNAUTHENTICATED,
    PERMISSION_DENIED,
    NOT_FOUND,
    VALIDATION_FAILED,
    RATE_LIMITED,
    UNAVAILABLE,
    TIMEOUT,
    INTERNAL,
    PROTOCOL_VIOLATION
}
