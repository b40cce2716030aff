package org.elvefen.request.clientapi

import clientapi.common.v1.ErrorCode

sealed interface ClientApiResult<out T> {
    /**
     * Error is typed as Nothing, so it fits a ClientApiResult of any T.
     */
    data class Success<out T>(val data: T) : ClientApiResult<T>
    
    /**
     * Errors without violations or rate limit info fall back to an empty list and null.
     */
    data class Error(
        val code: ErrorCode,
        val detail: String,
        val requestId: String,
        val traceId: String = "",
        val fieldViolations: List<ClientApiFieldViolation> = emptyList(),
        val rateLimit: ClientApiRateLimit? = null,
    ) : ClientApiResult<Nothing> {
        // The detail text is kept out of the string form so it doesn't end up in logs.
        override fun toString(): String =
            "Error(code=$code, detail=<redacted>, requestId=$requestId, traceId=$traceId, " +
                "fieldViolations=$fieldViolations, rateLimit=$rateLimit)"
    }
}
