/*
 * One audience member's identity and avatar; account-type flags default to false.
 */
package org.elvefen.domain.audience.model

data class AudiencePerson(
    val id: String,
    val username: String,
    val name: String,
    val avatarUrl: String?,
    val verified: Boolean = false,
    val premium: Boolean = false,
    val business: Boolean = false,
)
