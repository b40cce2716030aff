/*
 * Registration request data with a check of whether it can still be used.
 */
package org.elvefen.authv2.data

data class PasskeyRegistrationCeremony(
  val requestJson: String,
  val requestId: ByteArray,
  val expiresAtEpochMillis: Long,
  val accountAlreadyHasPasskey: Boolean
) {
  fun isUsable(now: Long = System.currentTimeMillis()): Boolean {
    // Needs exactly 16 id bytes and an expiry strictly later than now, so an expiry equal to now
    // fails.
    return requestId.size == REQUEST_ID_BYTES && expiresAtEpochMillis > now
  }

  private companion object {
    const val REQUEST_ID_BYTES = 16
  }
}
