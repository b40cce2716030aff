package org.elvefen.content_base.bottomsheet.more_actions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.elvefen.content_base.state.ActionError
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.content_base.state.ShareEvent
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.Profile
import org.elvefen.domain.model.ShareAction
import org.elvefen.domain.model.ShareContentType
import org.elvefen.domain.usecase.DeletePostUseCase
import org.elvefen.domain.usecase.GenerateShareUseCase
import org.elvefen.domain.usecase.ToggleBookmarkUseCase
import org.elvefen.domain.usecase.ToggleFollowUseCase
import org.elvefen.domain.usecase.ToggleRepostUseCase
import org.elvefen.events.ContentEventReporter
import org.elvefen.isBusiness
import org.elvefen.isPremium
import org.elvefen.isVerified
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.request.models.GenerateShareResponse

/**
 * Shared actions on content: bookmark, follow, delete, hide, repost, share and the
 * edit access check.
 *
 * Each action writes the new state to [ContentStateStore] right away and then calls the
 * server. Bookmark and follow revert the store on failure; every failure is reported as an
 * [ActionError] through [errorEvent]. Share results arrive through [shareEvent], with
 * [shareLoading] set while a share is being generated.
 */
class ContentActionsViewModel(
    private val stateStore: ContentStateStore,
    private val toggleFollowUseCase: ToggleFollowUseCase,
    private val toggleBookmarkUseCase: ToggleBookmarkUseCase,
    private val toggleRepostUseCase: ToggleRepostUseCase,
    private val deletePostUseCase: DeletePostUseCase,
    private val profileRepository: ProfileRepository,
    private val generateShareUseCase: GenerateShareUseCase,
    private val contentEventReporter: ContentEventReporter,
) : ViewModel() {

    /**
     * With a buffered channel, events sent while nothing collects are held, up to the buffer size,
     * for the next collector. Each event reaches only one collector.
     */
    private val _errorEvent = Channel<ActionError>(Channel.BUFFERED)
    val errorEvent: Flow<ActionError> = _errorEvent.receiveAsFlow()

    private val _shareEvent = Channel<ShareEvent>(Channel.BUFFERED)
    val shareEvent: Flow<ShareEvent> = _shareEvent.receiveAsFlow()

    private val _shareLoading = MutableStateFlow(false)
    val shareLoading: StateFlow<Boolean> = _shareLoading.asStateFlow()

    fun toggleBookmark(post: Post) {
        val existing = stateStore.getBookmark(post.id)
        // The store's value wins over the post's fields, so repeated toggles start from the last
        // written state rather than the stale post.
        val wasBookmarked = existing?.active ?: post.saved
        val previousCount = existing?.count ?: post.collectionsCount
        val nowBookmarked = !wasBookmarked
        // Keep the count from going negative.
        val nextCount = (if (nowBookmarked) previousCount + 1 else previousCount - 1).coerceAtLeast(0)
        // Worked example: a post that is saved with count 5 becomes unsaved with count 4; an
        // unsaved post with count 0 stays at 0 when saved state flips off.
        stateStore.setBookmark(post.id, nowBookmarked, nextCount)
        viewModelScope.launch {
            try {
                toggleBookmarkUseCase(post.id, nowBookmarked)
            } catch (e: Exception) {
                // Roll back the optimistic write.
                stateStore.setBookmark(post.id, wasBookmarked, previousCount)
                _errorEvent.send(ActionError.BOOKMARK)
            }
        }
    }

    fun toggleFollow(author: Profile, currentlyFollowed: Boolean) {
        // The store is left untouched on this path; only the error is sent.
        val followeeId = author.numericId ?: run {
            // Without a numeric id the follow call can't be made; report the failure.
            viewModelScope.launch { _errorEvent.send(ActionError.FOLLOW) }
            return
        }
        val authorId = author.id
        val nowFollowed = !currentlyFollowed
        // The store is written before the server call so the UI reflects the change at once.
        stateStore.setFollow(authorId, nowFollowed)
        viewModelScope.launch {
            try {
                toggleFollowUseCase(followeeId, nowFollowed)
            } catch (e: Exception) {
                // Restores the caller-supplied state, not a value read back from the store.
                stateStore.setFollow(authorId, currentlyFollowed)
                _errorEvent.send(ActionError.FOLLOW)
            }
        }
    }

    /** Deletes the post and removes it from the feeds. */
    fun delete(postId: Long) {
        // The post leaves the feeds before the server responds. A failed delete only sends the
        // error.
        stateStore.setDelete(postId)
        viewModelScope.launch {
            try {
                deletePostUseCase(postId)
            } catch (e: Exception) {
                _errorEvent.send(ActionError.DELETE)
            }
        }
    }

    /** Removes the post from the feeds and reports it as hidden. */
    fun hide(postId: Long) = dismissFromFeed(postId) { contentEventReporter.onHidePost(postId) }

    /** Same feed effect as hide, reported as not interested. */
    fun notInterested(postId: Long) = dismissFromFeed(postId) { contentEventReporter.onNotInterested(postId) }

    fun toggleRepost(postId: Long, currentlySaved: Boolean) {
        val nowSaved = !currentlySaved
        stateStore.setRepost(postId, nowSaved)
        viewModelScope.launch {
            try {
                toggleRepostUseCase(postId, nowSaved)
            } catch (e: Exception) {
                _errorEvent.send(ActionError.REPOST)
            }
        }
    }

    /**
     * Generates a share for the post, then emits the matching [ShareEvent].
     * Reports [ActionError.SHARE] on failure; [shareLoading] is true while it runs.
     */
    fun generateShare(post: Post, action: ShareAction) {
        viewModelScope.launch {
            _shareLoading.value = true
            try {
                val artifact = generateShareUseCase(ShareContentType.POST, action.scope, post.id)
                _shareEvent.send(artifact.toShareEvent(post, action))
            } catch (e: Exception) {
                _errorEvent.send(ActionError.SHARE)
            } finally {
                // This also runs on failure or cancellation, so loading never stays stuck at true.
                _shareLoading.value = false
            }
        }
    }

    /**
     * Maps the [GenerateShareResponse] to the event for the chosen action.
     *
     * - FORWARD: requires [GenerateShareResponse.id].
     * - EXTERNAL / QR / COPY_LINK: require [GenerateShareResponse.url]; EXTERNAL also carries
     *   the post id.
     */
    private fun GenerateShareResponse.toShareEvent(
        post: Post,
        action: ShareAction,
    ): ShareEvent = when (action) {
        // A missing id or url throws here inside generateShare's try block, so it surfaces as
        // ActionError.SHARE, not a crash.
        ShareAction.FORWARD -> ShareEvent.Forward(post, id!!)
        ShareAction.EXTERNAL -> ShareEvent.External(url!!, post.id)
        ShareAction.QR -> ShareEvent.Qr(url!!)
        ShareAction.COPY_LINK -> ShareEvent.CopyLink(url!!)
    }

    /**
     * Tells the callback whether the user may edit: premium, business or verified membership.
     */
    fun checkEditAccess(callback: (hasAccess: Boolean) -> Unit) {
        // Read synchronously, so the callback runs before this method returns.
        val memberships = profileRepository.getMembershipTypes()
        callback(memberships.isPremium() || memberships.isBusiness() || memberships.isVerified())
    }

    /**
     * Reports and removes the post from the feeds once; non-positive ids and posts already
     * removed are ignored.
     */
    private fun dismissFromFeed(postId: Long, report: () -> Unit) {
        // Once the post is marked deleted, later hide or not-interested calls for it return here,
        // so each post is reported at most once.
        if (postId <= 0 || stateStore.isDeleted(postId)) return
        // Runs before setDelete, so if the report throws, the post stays in the feed and can be
        // dismissed again.
        report()
        stateStore.setDelete(postId)
    }
}
