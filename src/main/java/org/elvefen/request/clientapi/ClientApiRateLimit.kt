/*
 * Rate-limit details for an error; any numeric value may be null.
 */
package org.elvefen.request.clientapi

data class ClientApiRateLimit(
    val scope: String,
    val limit: Long?,
    val resetAtEpochSeconds: Long?,
    val retryAfterSeconds: Long?,
)
