/*
 * Feeds a StoryPeopleListViewModel with authors marked as push favorites. fetchPage pulls the page
 * after cursor from GetPushFavoriteAuthorsUseCase and maps each author to a UI row. performAction
 * removes that push favorite by the row's id.
 */
package org.elvefen.stories_v2.settings.people.notify

import org.elvefen.domain.stories.usecase.GetPushFavoriteAuthorsUseCase
import org.elvefen.domain.stories.usecase.UnpushFavoriteAuthorUseCase
import org.elvefen.stories_v2.settings.people.StoryPeopleListViewModel
import org.elvefen.stories_v2.settings.people.StoryPeoplePage
import org.elvefen.stories_v2.settings.people.StoryPersonUi

class NotifyAuthorsViewModel(
    private val getPushFavoriteAuthors: GetPushFavoriteAuthorsUseCase,
    private val unpushFavoriteAuthor: UnpushFavoriteAuthorUseCase,
) : StoryPeopleListViewModel() {

    override suspend fun fetchPage(cursor: String?): StoryPeoplePage =
        with(getPushFavoriteAuthors(cursor)) {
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
     * The Boolean result comes unchanged from UnpushFavoriteAuthorUseCase.
     */
    override suspend fun performAction(person: StoryPersonUi): Boolean =
        unpushFavoriteAuthor(person.id)
}
