/*
 * Pairs the list of passkeys with the list of federated identities.
 */
package org.elvefen.authv2.data

data class AuthMethodsSnapshot(
  val passkeys: List<AuthMethodPasskey>,
  val federatedIdentities: List<FederatedIdentity>
)
