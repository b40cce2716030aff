/*
 * Feeds a StoryPeopleListViewModel with muted story authors. fetchPage loads one cursor-addressed
 * page through GetMutedStoryAuthorsUseCase and turns each author into a StoryPersonUi row.
 * performAction unmutes the chosen row by its id.
 */
package org.elvefen.stories_v2.settings.people.hidden

import org.elvefen.domain.stories.usecase.GetMutedStoryAuthorsUseCase
import org.elvefen.domain.stories.usecase.UnmuteStoryAuthorUseCase
import org.elvefen.stories_v2.settings.people.StoryPeopleListViewModel
import org.elvefen.stories_v2.settings.people.StoryPeoplePage
import org.elvefen.stories_v2.settings.people.StoryPersonUi

class HiddenStoriesViewModel(
    private val getMutedAuthors: GetMutedStoryAuthorsUseCase,
    private val unmuteAuthor: UnmuteStoryAuthorUseCase,
) : StoryPeopleListViewModel() {

    override suspend fun fetchPage(cursor: String?): StoryPeoplePage =
        with(getMutedAuthors(cursor)) {
            StoryPeoplePage(
                people     = authors.map { author ->
                    StoryPersonUi(
                        id = author.id, name = author.name,
                        subtitle = author.username?.let { "@$it" }, avatarUrl = author.avatarUrl,
                    )
                },
                nextCursor = nextCursor,
                hasMore    = hasMore,
            )
        }

    /**
     * Returns the use case's Boolean as is.
     */
    override suspend fun performAction(person: StoryPersonUi): Boolean =
        unmuteAuthor(person.id)
}
