package org.elvefen.authv2.data

import org.elvefen.integrity.IntegrityTokenProvider

/**
 * The [IntegrityTokenProvider] of this build: Play Integrity is not available, so no token can be
 * had and OTP requests go without one.
 */
object NoIntegrityTokenProvider : IntegrityTokenProvider {
  override suspend fun getToken(requestHash: String): String? = null
}
