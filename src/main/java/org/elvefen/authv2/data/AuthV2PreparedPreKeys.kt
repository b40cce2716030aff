/*
 * Groups two pre-key batches, one under aci and one under pni.
 */
package org.elvefen.authv2.data

data class AuthV2PreparedPreKeys(
  val aci: AuthV2PreKeyBatch,
  val pni: AuthV2PreKeyBatch
)
