package org.elvefen.stories_v2.viewmodel

import androidx.lifecycle.ViewModel
import org.elvefen.data.stories.repository.AccountExtrasRepository
import org.elvefen.domain.stories.model.UserStory
import org.elvefen.domain.stories.usecase.GetMyStoryUseCase
import org.elvefen.domain.stories.usecase.GetStoryTrayUseCase
import org.elvefen.domain.stories.usecase.GetUserReelUseCase
import org.elvefen.domain.stories.usecase.LoadStorySegmentUseCase
import org.elvefen.domain.stories.usecase.MuteStoryAuthorUseCase
import org.elvefen.domain.stories.usecase.ResolveStoryAccessUseCase
import org.elvefen.stories_v2.state.StoryPresenceStore
import org.elvefen.stories_v2.state.StorySeenStore
import org.elvefen.stories_v2.state.sortedBySeen
import org.elvefen.stories_v2.state.toPresence

/**
 * The stories feed. Loading the tray reconciles the [StoryPresenceStore]
 * baseline and, on a forced refresh, clears cached negative results.
 */
class StoriesFeedViewModel(
    private val getStoryTray: GetStoryTrayUseCase,
    private val loadStorySegment: LoadStorySegmentUseCase,
    private val resolveStoryAccess: ResolveStoryAccessUseCase,
    private val getUserReel: GetUserReelUseCase,
    private val getMyStory: GetMyStoryUseCase,
    private val muteStoryAuthor: MuteStoryAuthorUseCase,
    private val seenStore: StorySeenStore,
    private val presenceStore: StoryPresenceStore,
    private val accountExtras: AccountExtrasRepository,
) : ViewModel() {
    /**
     * Fetches the tray, reconciles the presence baseline, and returns the users
     * sorted by seen state.
     */
    suspend fun loadTray(forceRefresh: Boolean = false): List<UserStory> {
        val users = getStoryTray(forceRefresh)
        presenceStore.reconcile(users.mapNotNull { it.toPresence() })
        if (forceRefresh) {
            // Forget every cached negative result on a forced refresh.
            accountExtras.clearNegatives()
        }
        return users.sortedBySeen(seenStore)
    }

    suspend fun loadSegment(
        authorId: String,
        segmentId: String,
    ) = loadStorySegment(authorId, segmentId)

    /** Resolves access to a story. */
    suspend fun resolveAccess(storyId: String) = resolveStoryAccess(storyId)

    suspend fun loadReel(authorId: String) = getUserReel(authorId)

    suspend fun myStory(forceRefresh: Boolean = false) = getMyStory(forceRefresh)

    /** "Hide their stories" — mutes the author. */
    suspend fun hideAuthor(authorId: String): Boolean = muteStoryAuthor(authorId)
}
