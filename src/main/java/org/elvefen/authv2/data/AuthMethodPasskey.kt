/*
 * Holds one passkey's credential id, display name, epoch-millisecond timestamps and backup flag.
 */
package org.elvefen.authv2.data

data class AuthMethodPasskey(
  val credentialId: ByteArray,
  val displayName: String,
  val createdAtEpochMillis: Long,
  val lastUsedAtEpochMillis: Long,
  val isBackedUp: Boolean
)
