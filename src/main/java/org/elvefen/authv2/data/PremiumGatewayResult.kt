package org.elvefen.authv2.data

import clientapi.common.v1.ErrorCode

/**
 * Gateway outcome; a failure keeps its error code and retry hints so terminal rejections are not all treated alike.
 */
sealed interface PremiumGatewayResult<out T> {
    /**
     * The value is redacted in toString because it may carry purchase material.
     */
    class Success<T>(val value: T) : PremiumGatewayResult<T> {
        override fun toString(): String = "Success(<redacted>)"
    }

    /**
     * Nothing lets a Failure stand for any result type. retryAfterSeconds is null when there is no
     * retry hint.
     */
    class Failure(val code: ErrorCode, val retryable: Boolean, val retryAfterSeconds: Long?) : PremiumGatewayResult<Nothing> {
        override fun toString(): String = "Failure(code=$code, retryable=$retryable, retryAfterSeconds=$retryAfterSeconds)"
    }
}
