/*
 * Holds a nullable name and avatarUrl, plus a flag recording whether they were present at
 * authentication.
 */
package org.elvefen.authv2.data

data class AuthV2PendingProfile(
  val name: String?,
  val avatarUrl: String?,
  val wasPresentAtAuthentication: Boolean
)
