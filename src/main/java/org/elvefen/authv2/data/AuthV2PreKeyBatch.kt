/*
 * Pairs one signed pre-key id with a list of one-time pre-key ids.
 */
package org.elvefen.authv2.data

data class AuthV2PreKeyBatch(
  val signedPreKeyId: Int,
  val oneTimePreKeyIds: List<Int>
)
