/*
 * Describes who may see a story: a scope plus an optional list id, chosen user ids and excluded
 * user ids, with a factory that keeps only the fields the scope uses.
 */
package org.elvefen.domain.stories.model

/** Story visibility / audience configuration. */
data class StoryAudience(
    val scope: StoryAudienceScope,
    val listId: String? = null,
    val selectedUserIds: List<String> = emptyList(),
    val excludeUserIds: List<String> = emptyList()
) {
    companion object {
        /**
         * Drops arguments that the scope ignores. For example, LIST with listId "a" and
         * excludeUserIds ["u"] gives listId "a" and empty exclusions.
         */
        fun forScope(
            scope: StoryAudienceScope,
            listId: String? = null,
            selectedUserIds: List<String> = emptyList(),
            excludeUserIds: List<String> = emptyList()
        ): StoryAudience = when (scope) {
            StoryAudienceScope.SELECTED -> StoryAudience(scope, selectedUserIds = selectedUserIds)
            StoryAudienceScope.LIST -> StoryAudience(scope, listId = listId)
            StoryAudienceScope.PUBLIC,
            StoryAudienceScope.FOLLOWERS,
            StoryAudienceScope.CONTACTS -> StoryAudience(scope, excludeUserIds = excludeUserIds)
        }

    }
}
