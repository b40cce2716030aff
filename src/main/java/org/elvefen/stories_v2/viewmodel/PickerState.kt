package org.elvefen.stories_v2.viewmodel

import org.elvefen.domain.audience.model.AudiencePerson

/** Picker state: body phase, loaded users, search query and selection. */
data class PickerState(
    val phase: Phase = Phase.Loading,
    val allUsers: List<AudiencePerson> = emptyList(),
    val query: String = "",
    val selectedIds: Set<String> = emptySet(),
    val cursor: String? = null,
    val loadingMore: Boolean = false,
    val errorMessage: String? = null,
) {
    enum class Phase { Loading, Error, Empty, Content }

    /** Computed live-filtered view — the filter never hits the network. */
    val visibleUsers: List<AudiencePerson>
        get() =
            if (query.isBlank()) {
                allUsers
            } else {
                allUsers.filter {
                    it.name.contains(query, ignoreCase = true) ||
                        it.username.contains(query, ignoreCase = true)
                }
            }
}
