package org.elvefen.stories_v2.settings.people

/** A page of people plus the opaque cursor for the next page. `hasMore=false` ⇒ end reached. */
data class StoryPeoplePage(
    val people: List<StoryPersonUi>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
