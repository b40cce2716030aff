/*
 * Bundles one failure kind with optional request and trace ids, a list of field violations, and
 * optional rate-limit details.
 */
package org.elvefen.authv2.domain

data class AuthTransportError(
    val failure: AuthTransportFailure,
    val requestId: String?,
    val traceId: String?,
    val fieldViolations: List<AuthFieldViolation>,
    val rateLimit: AuthRateLimit?,
)
