/*
 * Verification phases of code entry; ENTERING is the default phase.
 */
package org.elvefen.authv2.domain

enum class OtpEntryStatus {
    ENTERING,
    VERIFYING,
    INVALID_CODE,
    RATE_LIMITED,
    SERVICE_UNAVAILABLE
}
