/*
 * An IllegalStateException that requires a cause, used for key-material failures.
 */
package org.elvefen.authv2.data

class AuthV2KeyMaterialException(
  message: String,
  cause: Throwable
) : IllegalStateException(message, cause)
