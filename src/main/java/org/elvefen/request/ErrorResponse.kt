/*
 * The JSON error body, with every field nullable because the server may omit any of them.
 */
package org.elvefen.request

data class ErrorResponse(
    val code: Int?,
    val message: String?,
    val cause: String?
)
