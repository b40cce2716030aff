/*
 * Feeds a StoryPeopleListViewModel with authors whose push notifications are muted. fetchPage asks
 * GetPushMutedAuthorsUseCase for the page after cursor and maps it to rows. performAction lifts
 * the push mute for a row's id.
 */
package org.elvefen.stories_v2.settings.people.mutednotify

import org.elvefen.domain.stories.usecase.GetPushMutedAuthorsUseCase
import org.elvefen.domain.stories.usecase.UnpushMuteAuthorUseCase
import org.elvefen.stories_v2.settings.people.StoryPeopleListViewModel
import org.elvefen.stories_v2.settings.people.StoryPeoplePage
import org.elvefen.stories_v2.settings.people.StoryPersonUi

class MutedNotifyViewModel(
    private val getPushMutedAuthors: GetPushMutedAuthorsUseCase,
    private val unpushMuteAuthor: UnpushMuteAuthorUseCase,
) : StoryPeopleListViewModel() {

    override suspend fun fetchPage(cursor: String?): StoryPeoplePage =
        with(getPushMutedAuthors(cursor)) {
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
     * The use case's Boolean is passed straight back to the caller.
     */
    override suspend fun performAction(person: StoryPersonUi): Boolean =
        unpushMuteAuthor(person.id)
}
