/*
 * Wraps a gateway call's outcome: a value, or an error code with retry hints.
 */
package org.elvefen.payment.v2.data

import clientapi.common.v1.ErrorCode

sealed interface PaymentGatewayResult<out T> {
    class Success<out T>(val value: T) : PaymentGatewayResult<T> {
        /**
         * Keeps the wrapped value out of the string form.
         */
        override fun toString(): String = "Success(<redacted>)"
    }
    data class Failure(
        val code: ErrorCode,
        val retryable: Boolean,
        val retryAfterSeconds: Long?,
    ) : PaymentGatewayResult<Nothing>
}
