/*
 * Value record of one linked provider, with its link and last-use times in epoch milliseconds.
 */
package org.elvefen.authv2.data

import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

data class FederatedIdentity(
  val provider: AuthV2Protos.FederatedIdentityProvider,
  val linkedAtEpochMillis: Long,
  val lastUsedAtEpochMillis: Long
)
