/*
 * Holds rate-limit details, each possibly null: scope, limit, reset time in epoch seconds, and
 * retry delay in seconds.
 */
package org.elvefen.authv2.domain

data class AuthRateLimit(
    val scope: String?,
    val limit: Long?,
    val resetAtEpochSeconds: Long?,
    val retryAfterSeconds: Long?,
)
