/*
 * Carries a gateway error code with request and trace ids; the exception message omits the detail
 * text.
 */
package org.elvefen.request.clientapi

import clientapi.common.v1.ErrorCode

class ClientApiException(
    val code: ErrorCode,
    val detail: String,
    val requestId: String,
    val traceId: String = "",
) : RuntimeException(
    buildString {
        append("client API gateway error: ")
        append(code.name)
        /**
         * Blank ids are skipped, so the default empty traceId adds nothing.
         */
        if (requestId.isNotBlank()) append(" (req=$requestId)")
        if (traceId.isNotBlank()) append(" (trace=$traceId)")
    },
)
