/*
 * Read-only state for a people list: its phase (starting at Loading), person rows, a loading-more
 * flag and a nullable cursor.
 */
package org.elvefen.stories_v2.settings.people

data class StoryPeopleUiState(
    val phase: Phase = Phase.Loading,
    val people: List<StoryPersonUi> = emptyList(),
    val loadingMore: Boolean = false,
    val cursor: String? = null,
) {
    enum class Phase { Loading, Content, Empty, Error }
}
