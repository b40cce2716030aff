/*
 * An IllegalStateException subtype that carries a message and, optionally, an underlying cause.
 */
package org.elvefen.authv2.data

internal class AuthV2ProfileInputException : IllegalStateException {
    constructor(message: String) : super(message)

    constructor(message: String, cause: Throwable) : super(message, cause)
}
