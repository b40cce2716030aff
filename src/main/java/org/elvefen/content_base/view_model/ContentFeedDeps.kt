/*
 * Gathers fifteen collaborators for feed data, state, video prefetching, bookmarks, follows,
 * activity tracking, ads, events, reactions and profiles into one holder, so they can be passed
 * around as a single object.
 */
package org.elvefen.content_base.view_model

import org.elvefen.content_base.ads.AdInteractionDispatcher
import org.elvefen.content_base.ads.AdInventory
import org.elvefen.content_base.state.ContentDataHolder
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.domain.repository.ContentFeedRepository
import org.elvefen.domain.usecase.ResolveRecipientUseCase
import org.elvefen.domain.usecase.ToggleBookmarkUseCase
import org.elvefen.domain.usecase.ToggleFollowUseCase
import org.elvefen.domain.usecase.TrackActivityUseCase
import org.elvefen.domain.usecase.reactions.GetReactionCatalogUseCase
import org.elvefen.domain.usecase.reactions.ReactToPostUseCase
import org.elvefen.domain.usecase.reactions.UnreactPostUseCase
import org.elvefen.events.ContentEventReporter
import org.elvefen.media.player.VideoPreFetcher
import org.elvefen.profile.repository.ProfileRepository

/**
 * Every property is a public read-only val, so any holder can reach each collaborator directly but
 * cannot swap one out after construction. As a plain class rather than a data class, it adds no
 * behaviour or copying, and two instances compare by identity.
 */
class ContentFeedDeps(
    val dataHolder: ContentDataHolder,
    val feedRepository: ContentFeedRepository,
    val preFetcher: VideoPreFetcher,
    val stateStore: ContentStateStore,
    val toggleBookmarkUseCase: ToggleBookmarkUseCase,
    val toggleFollowUseCase: ToggleFollowUseCase,
    val trackActivityUseCase: TrackActivityUseCase,
    val resolveRecipientUseCase: ResolveRecipientUseCase,
    val adInventory: AdInventory,
    val adInteractionDispatcher: AdInteractionDispatcher,
    val contentEventReporter: ContentEventReporter,
    val getReactionCatalogUseCase: GetReactionCatalogUseCase,
    val reactToPostUseCase: ReactToPostUseCase,
    val unreactPostUseCase: UnreactPostUseCase,
    val profileRepository: ProfileRepository
)
