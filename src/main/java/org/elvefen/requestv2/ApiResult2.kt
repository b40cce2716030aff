package org.elvefen.requestv2

/**
 * Result of a payments call: the body, or the exception that tells what went wrong.
 */
sealed class ApiResult2<out T> {
    data class Success<out T>(val data: T) : ApiResult2<T>()
    data class Error(val exception: Exception) : ApiResult2<Nothing>()
}
