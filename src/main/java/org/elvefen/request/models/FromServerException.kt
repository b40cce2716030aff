/*
 * Exception carrying a nullable message and an optional integer code that defaults to null.
 */
package org.elvefen.request.models

class FromServerException(
    message: String?,
    val code: Int? = null
) : Exception(message)
