package org.elvefen.domain.stories.model

import org.elvefen.domain.audience.model.AudiencePerson

/**
 * A named list of people a story can be shown to (or hidden from). [memberCount] is the server's
 * count and may differ from the size of [members] when only part of the list was sent.
 */
data class AudienceList(
    val id: String,
    val kind: AudienceListKind,
    val name: String,
    val memberCount: Int,
    val members: List<AudiencePerson>,
)
