/*
 * Holds the draft for one audience list being edited or created; derived flags decide name
 * editing, saving and the filtered contact list.
 */
package org.elvefen.stories_v2.viewmodel

import org.elvefen.domain.audience.model.AudiencePerson
import org.elvefen.domain.stories.model.AudienceListKind

data class EditorState(
    /** `null` when creating a brand-new list. */
    val listId: String?,
    val kind: AudienceListKind,
    val name: String,
    val originalName: String,
    val loadingMembers: Boolean = false,
    val contactsPhase: Phase = Phase.Loading,
    val allContacts: List<AudiencePerson> = emptyList(),
    val query: String = "",
    val selectedIds: Set<String> = emptySet(),
    val cursor: String? = null,
    val loadingMore: Boolean = false,
) {
    val isCreate: Boolean get() = listId == null
    val isHidden: Boolean get() = kind == AudienceListKind.DENY
    val nameEditable: Boolean get() = kind == AudienceListKind.CUSTOM
    /**
     * A non-blank name is required only for CUSTOM lists, and a selection only when creating, so
     * an existing list can be saved with nothing selected.
     */
    val canSave: Boolean
        get() = (!nameEditable || name.isNotBlank()) &&
            (!isCreate || selectedIds.isNotEmpty())

    /**
     * Matches the query case-insensitively against name or username.
     */
    val visibleContacts: List<AudiencePerson>
        get() = if (query.isBlank()) allContacts else allContacts.filter {
            it.name.contains(query, ignoreCase = true) ||
                it.username.contains(query, ignoreCase = true)
        }
}
