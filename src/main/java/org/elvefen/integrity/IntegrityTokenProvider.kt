package org.elvefen.integrity

/**
 * Gives a device integrity token bound to a request (the hash of what is being asked for), sent
 * with an OTP request so the server can tell a genuine app from a script. Null when no token can
 * be had; the request then goes without one.
 */
fun interface IntegrityTokenProvider {
  suspend fun getToken(requestHash: String): String?
}
