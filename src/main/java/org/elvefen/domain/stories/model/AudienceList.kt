package org.elvefen.domain.stories.model

import org.elvefen.domain.audience.model.AudiencePerson

/**
 * A named audience list of story viewers. [memberCount] is the server's count; [members] may be
 * empty in a summary even when the count is not.
 */
data class AudienceList(
    val id: String,
    val kind: AudienceListKind,
    val name: String,
    val memberCount: Int,
    val members: List<AudiencePerson> = emptyList(),
)
