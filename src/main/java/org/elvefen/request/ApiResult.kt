/*
 * Holds either a request's payload or the RuntimeException that ended it.
 */
package org.elvefen.request

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Error(val e: RuntimeException) : ApiResult<Nothing>()
}
