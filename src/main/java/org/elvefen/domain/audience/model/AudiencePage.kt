/*
 * Bundles one page of audience people with an optional next-page cursor.
 */
package org.elvefen.domain.audience.model

data class AudiencePage(
    val users: List<AudiencePerson>,
    val nextCursor: String?,
)
