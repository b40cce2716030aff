package org.elvefen.content_base.view_model

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.filter
import androidx.paging.map
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import org.elvefen.content_base.ads.AdImpressionThresholds
import org.elvefen.content_base.ads.AdInterleaver
import org.elvefen.content_base.paging.ContentPagingSource
import org.elvefen.content_base.paging.ContentSeed
import org.elvefen.content_base.paging.HomeFeedContinuation
import org.elvefen.content_base.paging.HomeFeedPagingSource
import org.elvefen.content_base.paging.ProfileVideoPagingSource
import org.elvefen.content_base.state.ActionError
import org.elvefen.content_base.state.ContentHandoffMode
import org.elvefen.content_base.state.ReactionCatalogState
import org.elvefen.content_base.state.TargetEvent
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.ContentPage
import org.elvefen.domain.model.ContentProvenance
import org.elvefen.domain.model.ContentProvenanceSource
import org.elvefen.domain.model.ContentSource
import org.elvefen.domain.model.ContentType
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.Profile
import org.elvefen.domain.model.ProfileVideoDirection
import org.elvefen.domain.model.TargetAction
import org.elvefen.domain.model.url
import org.elvefen.domain.model.recommendationContext
import org.elvefen.events.taxonomy.ContentOrigin
import org.elvefen.events.taxonomy.Surface
import org.elvefen.events.taxonomy.contentOriginOf
import org.elvefen.media.player.PreFetchRequest
import org.elvefen.request.models.FromServerException

abstract class ContentFeedViewModel(
    savedStateHandle: SavedStateHandle,
    private val contentType: ContentType,
    prefetchDistance: Int,
    val deps: ContentFeedDeps,
    pageSize: Int = PAGE_LIMIT,
) : ViewModel() {

    /** True once the caller's reaction level unlocks custom reactions. */
    private var customReactionsAllowed = false

    /** The feed source read from the navigation args. */
    val source: ContentSource = ContentSource.fromSavedStateHandle(savedStateHandle)

    // Entry origin read from the navigation args; used for standalone provenance and item events.
    private val origin: ContentOrigin = contentOriginOf(savedStateHandle)

    /**
     * A buffered channel keeps events sent while the screen is not collecting; receiveAsFlow hands
     * each event to one collector only.
     */
    private val _errorEvent = Channel<ActionError>(Channel.BUFFERED)
    val errorEvent: Flow<ActionError> = _errorEvent.receiveAsFlow()

    private val _targetEvent = Channel<TargetEvent>(Channel.BUFFERED)
    val targetEvent: Flow<TargetEvent> = _targetEvent.receiveAsFlow()

    private val _targetLoading = MutableStateFlow(false)
    val targetLoading: StateFlow<Boolean> = _targetLoading.asStateFlow()

    private val _reactionCatalog = MutableStateFlow<ReactionCatalogState>(ReactionCatalogState.Idle)
    val reactionCatalog: StateFlow<ReactionCatalogState> = _reactionCatalog.asStateFlow()

    /** Position playback starts at: seeded from the hand-off, updated via [updateStartPosition]. */
    var startPosition: Int = 0
        private set

    /** Last cursor of the loaded feed, saved with the cache and data-holder snapshots. */
    internal var lastLoadedCursor: String? = null

    /** Current Home continuation, saved with the cache and data-holder snapshots. */
    private var homeContinuation: HomeFeedContinuation? = null

    /** Hydrated Home continuation, handed once to the first Home paging source. */
    private var initialHomeContinuation: HomeFeedContinuation? = null

    /** Anchor post id restored from the hand-off, if any. */
    var reelsAnchorPostId: Long? = null
        private set

    /** One-shot guard so only the hand-off or the first loaded page triggers the initial video prefetch. */
    private var initialPrefetchDone = false

    fun updateStartPosition(position: Int) {
        startPosition = position
    }

    /** One-shot seed for the first paging source load (hand-off or local cache), null on fresh starts. */
    private var initialSeed: ContentSeed? = null

    /** Paged feed with the state-store overrides applied, re-applied whenever the store's state version changes. */
    val content: Flow<PagingData<ContentItem>>

    init {
        // Hand-off from the parent screen (or cached data on revisit) seeds the start position and
        // the first page; without it the feed loads from the network.
        val cacheKey = source.cacheKey(contentType)
        // Sources with a cache key read the keyed cache; the rest read the single hand-off slot.
        val consumed = if (cacheKey != null) deps.dataHolder.consumeCached(cacheKey)
            else deps.dataHolder.consume()
        if (consumed != null) {
            startPosition = consumed.startPosition
            lastLoadedCursor = consumed.nextCursor
            homeContinuation = consumed.homeContinuation
            initialHomeContinuation = consumed.homeContinuation
            reelsAnchorPostId = consumed.reelsAnchorPostId
            // Marked done before prefetching, so the first page load from the seed does not
            // prefetch the same videos again.
            initialPrefetchDone = true
            prefetchInitialVideos(consumed.posts)
        }
        val ads = shouldShowAds()
        if (ads) {
            deps.adInventory.ensureFetch()
        }

        if (consumed != null) {
            // On an ad surface, the seeded posts past the start position count toward the ad cadence.
            initialSeed = ContentSeed(
                consumed.items,
                consumed.nextCursor,
                if (ads) (consumed.items.size - startPosition).coerceAtLeast(0) else 0,
                consumed.handoffMode,
            )
        }

        // Anchored profile-video hand-off gets its own paging source around the anchor.
        val profileVideoSeed = initialSeed
            ?.takeIf { it.handoffMode == ContentHandoffMode.PROFILE_VIDEOS_AROUND_ANCHOR }

        // Only a seedless start on an ad-eligible source waits briefly for ads to warm up.
        val adGraceMs = if (ads && initialSeed == null) AD_WARMUP_TIMEOUT_MS else 0L
        // The factory runs again on every refresh or invalidation, so it must not depend on
        // one-shot state surviving; the seed and Home continuation are cleared on first use, while
        // the profile-video anchor is captured once and reused by every source it builds.
        content = Pager(
            config = PagingConfig(
                pageSize = pageSize,
                prefetchDistance = prefetchDistance,
                enablePlaceholders = false,
                initialLoadSize = pageSize,
            ),
            pagingSourceFactory = {
                if (profileVideoSeed != null) {
                    // singleOrNull is null for both an empty and a multi-item list, so either case
                    // fails here when the paging source is created.
                    val anchor = checkNotNull(profileVideoSeed.items.singleOrNull()) {
                        "Profile-video hand-off must contain exactly one anchor"
                    }
                    ProfileVideoPagingSource(anchor) { limit, cursor, direction, anchorPostId ->
                        fetchAnchoredProfileVideos(limit, cursor, direction, anchorPostId)
                    }
                } else {
                    // Only the first paging source gets the seed; a refresh reads null and loads
                    // from the network.
                    val seed = initialSeed
                    initialSeed = null
                    if (source is ContentSource.Subscriptions && contentType == ContentType.POST) {
                        val continuation = initialHomeContinuation
                        initialHomeContinuation = null
                        // A seedless Home source starts from scratch, so the saved continuation
                        // and cursor are reset to null rather than kept from an earlier session.
                        if (seed == null) updateHomeContinuation(null)
                        HomeFeedPagingSource(
                            seed,
                            continuation,
                            { limit, cursor -> fetchContent(limit, cursor).also { prefetchFirstPage(it, cursor == null) } },
                            { limit, batch -> deps.feedRepository.getForYou(limit, batch).also { prefetchFirstPage(it, batch == null) } },
                            ::updateHomeContinuation,
                        )
                    } else {
                        ContentPagingSource(
                            seed = seed,
                            ads = if (ads) AdInterleaver(
                                deps.adInventory,
                                seed?.adCounter ?: 0,
                            ) else null,
                            adWarmUpMs = adGraceMs,
                            loader = { limit, cursor ->
                                fetchContent(limit, cursor).also { page ->
                                    lastLoadedCursor = page.nextCursor
                                    // A null cursor marks a first-page load, including the one
                                    // after a refresh; lastLoadedCursor follows every fetched
                                    // page.
                                    prefetchFirstPage(page, cursor == null)
                                }
                            },
                        )
                    }
                }
            },
        ).flow
            .cachedIn(viewModelScope)
            // The state version only triggers re-applying the store overrides below.
            .combine(deps.stateStore.stateVersion) { base, _ ->
                base
                    .filter { item -> !deps.stateStore.isDeleted(item.post.id) }
                    .map { item -> item.copy(post = deps.stateStore.applyOverridesWithStatus(item.post)) }
            }

        loadReactionEligibility()
    }

    /** Fetch one page from the active source. */
    open suspend fun fetchContent(limit: Int, cursor: String?): ContentPage {
        return when (val src = source) {
            is ContentSource.Recommendations ->
                deps.feedRepository.getRecommendations(contentType, limit, cursor)
            is ContentSource.UserContent ->
                deps.feedRepository.getUserContent(contentType, src.userId, limit, cursor)
            is ContentSource.MyContent ->
                deps.feedRepository.getMyContent(contentType, limit, cursor)
            is ContentSource.Subscriptions ->
                deps.feedRepository.getHomeFeed(limit, cursor)
            is ContentSource.Collections ->
                deps.feedRepository.getCollections(cursor, limit)
            is ContentSource.MyReposts,
            is ContentSource.UserReposts,
            is ContentSource.ReelsRecommendations ->
                error("Source supported only in ReelsViewModel")
            is ContentSource.Single -> if (cursor == null) {
                // Single post never paginates: serve the only page, then an empty
                // page (which terminates paging) for any subsequent request.
                ContentPage(
                    items = listOf(ContentItem(deps.feedRepository.getById(src.postId)!!, standaloneProvenance())),
                    nextCursor = null,
                )
            } else {
                // An empty page with a null next cursor ends paging after the single post.
                ContentPage.EMPTY
            }
            // Shared-post deep link: server code 3 is reported as CONTENT_NOT_FOUND; every
            // server error is rethrown to the paging error UI.
            is ContentSource.SharedPost -> if (cursor == null) {
                try {
                    ContentPage(
                        items = listOf(
                            ContentItem(
                                deps.feedRepository.getSharedPost(src.shareId, src.postId),
                                standaloneProvenance(ContentProvenanceSource.DIRECT_LINK),
                            ),
                        ),
                        nextCursor = null,
                    )
                } catch (e: FromServerException) {
                    // sendError launches, so the CONTENT_NOT_FOUND event is queued and the
                    // exception still reaches paging as a load error.
                    if (e.code == 3) sendError(ActionError.CONTENT_NOT_FOUND)
                    throw e
                }
            } else {
                ContentPage.EMPTY
            }
        }
    }

    /**
     * One anchored profile-video page. Surfaces whose source supports anchored paging
     * override this; the base implementation fails.
     */
    open suspend fun fetchAnchoredProfileVideos(
        limit: Int,
        cursor: String?,
        direction: ProfileVideoDirection,
        anchorPostId: Long?,
    ): ContentPage = error("$source does not support anchored profile-video paging")

    fun onTargetPressed(post: Post) {
        // The click is dispatched before any action is handled.
        post.target?.let { deps.adInteractionDispatcher.dispatchClick(it, post.id) }
        when (post.target?.action) {
            TargetAction.SEND_MESSAGE -> resolveAndOpenChat(post)
            TargetAction.MORE_FOLLOWERS -> handleMoreFollowers(post)
            // Other actions are navigated by the screen; emit the post for it.
            else -> viewModelScope.launch { _targetEvent.send(TargetEvent.OpenLegacy(post)) }
        }
    }

    private fun resolveAndOpenChat(post: Post) {
        // Legacy fields: extra_data carries the chat UUID.
        val chatUuid = post.target?.extraData ?: return
        viewModelScope.launch {
            _targetLoading.value = true
            try {
                // A chat that cannot be resolved ends silently; the finally block still clears the
                // loading flag.
                val recipient = deps.resolveRecipientUseCase(chatUuid) ?: return@launch
                _targetEvent.send(TargetEvent.OpenConversation(recipient))
            } finally {
                _targetLoading.value = false
            }
        }
    }

    private fun handleMoreFollowers(post: Post) {
        // Already following: tell the screen; otherwise follow the author.
        val author = post.user ?: return
        // A null subscription state is treated as not following, so the author is followed.
        if (author.isSubscribed == true) {
            viewModelScope.launch { _targetEvent.send(TargetEvent.AlreadyFollowing(post.userName())) }
        } else {
            toggleFollow(author)
        }
    }

    /**
     * Scan up to [limit] video URLs in one direction from [start] ([direction] +1 forward,
     * -1 backward), resolving posts through [peek]; URLs already in [out] are skipped.
     */
    private fun scanDirection(
        peek: (Int) -> Post?,
        count: Int,
        start: Int,
        direction: Int,
        limit: Int,
        priority: PreFetchRequest.Priority,
        out: MutableList<PreFetchRequest>,
    ) {
        var added = 0
        var i = start
        // Stops when i leaves 0 until count or the limit is reached; posts without a video, or
        // whose URL is blank or already queued, are stepped over without counting.
        while (i in 0 until count && added < limit) {
            val post = peek(i)
            post?.medias?.firstOrNull { it.isVideo() }?.url
                ?.takeIf { it.isNotBlank() && out.none { existing -> existing.url == it } }
                ?.let {
                    out.add(PreFetchRequest(it, priority))
                    added++
                }
            i += direction
        }
    }

    fun toggleFollow(author: Profile) {
        // The request is sent with numericId while the state store is keyed by id; without
        // numericId nothing changes and a FOLLOW error is emitted.
        val actor = author.numericId
        if (actor == null) {
            sendError(ActionError.FOLLOW)
            return
        }
        val target = author.id
        val current = deps.stateStore.getFollow(target) ?: (author.isSubscribed == true)
        val next = !current
        // Optimistic update in the state store; reverted if the request fails.
        deps.stateStore.setFollow(target, next)
        viewModelScope.launch {
            try {
                deps.toggleFollowUseCase(actor, next)
            } catch (e: Exception) {
                // Reverts to the value read before the tap, not to the opposite of next.
                deps.stateStore.setFollow(target, current)
                _errorEvent.send(ActionError.FOLLOW)
            }
        }
    }

    /** Double-tap like: react with the default (empty) reaction key, or remove an active one. */
    fun toggleLike(item: ContentItem) {
        val mainPost = item.post
        val current = deps.stateStore.getLike(mainPost.id)
        // A state-store overlay takes precedence over the post's own field.
        val active = current?.active ?: mainPost.isLiked
        if (active) removeReaction(mainPost) else react(item, DEFAULT_REACTION_KEY)
    }

    /** Load the reaction catalog the first time the picker asks. */
    fun ensureReactionCatalog() {
        val current = _reactionCatalog.value
        // Idle and Error both start a load; Loading and Ready leave it alone.
        if (current !is ReactionCatalogState.Loading && current !is ReactionCatalogState.Ready) {
            loadReactionCatalog(forceRefresh = false)
        }
    }

    /** Re-fetch the catalog with a forced refresh. */
    fun refreshReactionCatalog() = loadReactionCatalog(forceRefresh = true)

    private fun loadReactionCatalog(forceRefresh: Boolean) {
        // Set synchronously before launching, so a second call in the same frame sees Loading and
        // does not start another load.
        _reactionCatalog.value = ReactionCatalogState.Loading
        viewModelScope.launch {
            try {
                val reactions = withContext(Dispatchers.IO) {
                    deps.getReactionCatalogUseCase(forceRefresh)
                }
                _reactionCatalog.value = ReactionCatalogState.Ready(reactions)
            } catch (e: Exception) {
                _reactionCatalog.value = ReactionCatalogState.Error
            }
        }
    }

    /**
     * Set the caller's reaction on a post with [reactionKey]. Optimistic over the state
     * store: the like turns on and the count ticks immediately; on failure the state
     * reverts to what it was. The recommendation context is read from [item] at tap time.
     */
    fun react(item: ContentItem, reactionKey: String) {
        val post = item.post
        val context = item.recommendationContext()
        val overlay = deps.stateStore.getLike(post.id)
        val wasLiked = overlay?.active ?: post.isLiked
        val prevCount = overlay?.count ?: post.likesCount
        // A post already liked keeps its count, since only the reaction key changes; e.g. 10
        // unliked becomes 11.
        val newCount = if (wasLiked) prevCount else prevCount + 1
        deps.stateStore.setLike(post.id, isLiked = true, likesCount = newCount)
        viewModelScope.launch {
            try {
                deps.reactToPostUseCase(post.id.toString(), reactionKey, context)
            } catch (e: Exception) {
                deps.stateStore.setLike(post.id, wasLiked, prevCount)
                _errorEvent.send(ActionError.LIKE)
            }
        }
    }

    /** Remove the caller's reaction entirely, reverting to no like. */
    fun removeReaction(post: Post) {
        val overlay = deps.stateStore.getLike(post.id)
        val wasLiked = overlay?.active ?: post.isLiked
        val prevCount = overlay?.count ?: post.likesCount
        val newCount = if (wasLiked) prevCount - 1 else prevCount
        // The optimistic count never goes below 0, but a failed request restores the raw previous
        // count.
        deps.stateStore.setLike(post.id, isLiked = false, likesCount = newCount.coerceAtLeast(0))
        viewModelScope.launch {
            try {
                deps.unreactPostUseCase(post.id.toString())
            } catch (e: Exception) {
                deps.stateStore.setLike(post.id, wasLiked, prevCount)
                _errorEvent.send(ActionError.LIKE)
            }
        }
    }

    private fun loadReactionEligibility() {
        viewModelScope.launch {
            // A failed level request counts as 0; only a level strictly above 3 allows custom
            // reactions.
            customReactionsAllowed = runCatching {
                withContext(Dispatchers.IO) { deps.profileRepository.getMyProfileWithDb()?.level ?: 0 }
            }.getOrDefault(0) > CUSTOM_REACTION_MIN_LEVEL
        }
    }

    /** True once the caller's reaction level unlocks custom emojis; false during load and on error. */
    fun canUseCustomReactions(): Boolean = customReactionsAllowed

    fun toggleBookmark(post: Post) {
        val current = deps.stateStore.getBookmark(post.id)
        val wasSaved = current?.active ?: post.saved
        val prevCount = current?.count ?: post.collectionsCount
        val nowSaved = !wasSaved
        val newCount = if (nowSaved) prevCount + 1 else prevCount - 1
        // Saving adds one and unsaving removes one, clamped at 0; a failure restores both flag and
        // count as they were.
        deps.stateStore.setBookmark(post.id, isSaved = nowSaved, collectionsCount = newCount.coerceAtLeast(0))
        viewModelScope.launch {
            try {
                deps.toggleBookmarkUseCase(post.id, nowSaved)
            } catch (e: Exception) {
                deps.stateStore.setBookmark(post.id, wasSaved, prevCount)
                _errorEvent.send(ActionError.BOOKMARK)
            }
        }
    }

    fun getNewStatePost(post: Post): Post = deps.stateStore.applyOverridesWithStatus(post)

    fun saveCache(key: String, snapshot: List<ContentItem>, position: Int) {
        // The cursor and Home continuation are saved with the snapshot so a later instance can
        // continue paging from them.
        deps.dataHolder.cache(key, snapshot, position, lastLoadedCursor, homeContinuation)
    }

    fun setDataHolder(snapshot: List<ContentItem>, startPosition: Int) {
        deps.dataHolder.set(snapshot, startPosition, lastLoadedCursor, homeContinuation)
    }

    fun setDataHolderSeed(item: ContentItem) {
        deps.dataHolder.setSeed(item)
    }

    fun setDataHolderProfileVideoAnchor(item: ContentItem) {
        deps.dataHolder.setProfileVideoAnchor(item)
    }

    public override fun onCleared() {
        super.onCleared()
        deps.contentEventReporter.onScreenClosed(screenId)
        // Pending prefetches are cancelled with the screen, since they were started in this view
        // model's scope.
        deps.preFetcher.cancelAll()
    }

    /** Runs the initial video prefetch once, for the first non-empty page. */
    internal fun prefetchFirstPage(page: ContentPage, isFirstPage: Boolean) {
        if (!initialPrefetchDone && isFirstPage && page.items.isNotEmpty()) {
            initialPrefetchDone = true
            prefetchInitialVideos(page.posts)
        }
    }

    /** Prefetches the first videos of the initial posts. */
    private fun prefetchInitialVideos(posts: List<Post>) {
        val videos = buildList {
            scanDirection(
                peek = posts::getOrNull,
                count = posts.size,
                start = 0,
                direction = 1,
                limit = PREFETCH_INITIAL_NEAR,
                priority = PreFetchRequest.Priority.NEAR,
                out = this,
            )
            // Starts at index 2, the near limit used as a position; with a video in every post,
            // near takes 0 and 1 and far takes 2 and 3.
            scanDirection(
                peek = posts::getOrNull,
                count = posts.size,
                start = PREFETCH_INITIAL_NEAR,
                direction = 1,
                limit = PREFETCH_INITIAL_FAR,
                priority = PreFetchRequest.Priority.FAR,
                out = this,
            )
        }
        if (videos.isNotEmpty()) deps.preFetcher.preFetch(videos, viewModelScope)
    }

    /** Warm the native cache around the visible position using the caller-supplied [peek]. */
    fun prefetchAround(peek: (Int) -> Post?, count: Int, centerPosition: Int) {
        // A negative center, such as no current position, prefetches nothing.
        if (centerPosition < 0) return
        val videos = buildList {
            // The near and far forward scans start at the same index; far skips the URL near
            // already took, e.g. center 5 with videos at 6..9 gives NEAR 6, FAR 7 and 8, then
            // backward NEAR 4.
            scanDirection(
                peek = peek,
                count = count,
                start = centerPosition + 1,
                direction = 1,
                limit = NEAR_FORWARD,
                priority = PreFetchRequest.Priority.NEAR,
                out = this,
            )
            scanDirection(
                peek = peek,
                count = count,
                start = centerPosition + 1,
                direction = 1,
                limit = FAR_FORWARD,
                priority = PreFetchRequest.Priority.FAR,
                out = this,
            )
            scanDirection(
                peek = peek,
                count = count,
                start = centerPosition - 1,
                direction = -1,
                limit = NEAR_BACKWARD,
                priority = PreFetchRequest.Priority.NEAR,
                out = this,
            )
        }
        if (videos.isNotEmpty()) deps.preFetcher.preFetch(videos, viewModelScope)
    }

    fun trackActivity(type: String, postId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                deps.trackActivityUseCase(type, "post", postId)
            } catch (e: Exception) {
                // Analytics must not disrupt the content flows.
            }
        }
    }

    /** Played time per ad event id, summed until it reaches the impression threshold. */
    private val adPlayedMs = mutableMapOf<String, Long>()

    /** Funnel an ad player's progress tick into the shared impression threshold. */
    fun trackAdImpression(post: Post, deltaMs: Long, contentDurationMs: Long?) {
        val target = post.target ?: return
        // Ticks of one ad are summed, so short ticks together reach the threshold; the dispatcher
        // sends each event id's impression once.
        val playedMs = (adPlayedMs[target.eventId] ?: 0L) + deltaMs
        adPlayedMs[target.eventId] = playedMs
        if (playedMs >= adImpressionThresholdMs(contentDurationMs)) {
            deps.adInteractionDispatcher.dispatchImpression(target, post.id, playedMs)
        }
    }

    // region Content events ---------------------------------------------------------------
    //
    // The screen wrappers call these and the VM forwards them to the reporter together with
    // this instance's screen id.

    /** The item that became current at [surface]. */
    fun onItemActive(item: ContentItem, surface: Surface) {
        deps.contentEventReporter.onItemActive(
            screenId, item, contentType, source, origin, surface,
        )
    }

    /** The current item left the viewport. */
    fun onItemInactive(post: Post) {
        deps.contentEventReporter.onItemInactive(screenId, post.id)
    }

    /** A share into direct messages; ignored when no chat was selected. */
    fun onSharedToDm(post: Post, recipientIds: List<String>) {
        if (recipientIds.isEmpty()) return
        // The forward is recorded in the state store before it is reported, and only when at least
        // one chat was chosen.
        deps.stateStore.recordForward(post.id, post.sharesCount)
        deps.contentEventReporter.onSharedToDm(post.id, recipientIds)
    }

    /** The enclosing host left the foreground. */
    fun onScreenPaused() {
        deps.contentEventReporter.onScreenPaused(screenId)
    }

    /** The enclosing host returned to foreground. */
    fun onScreenResumed() {
        deps.contentEventReporter.onScreenResumed(screenId)
    }

    /** Playing-time delta for [post]; also checked against the ad impression threshold. */
    fun onPlaybackDelta(post: Post, deltaMs: Long, contentDurationMs: Long?) {
        trackAdImpression(post, deltaMs, contentDurationMs)
        deps.contentEventReporter.onPlaybackDelta(screenId, post.id, deltaMs, contentDurationMs)
    }

    /** A playback loop completed. */
    fun onLoopCompleted(post: Post) {
        deps.contentEventReporter.onLoopCompleted(screenId, post.id)
    }

    /** The first frame of [post] was rendered. */
    fun onFirstFrame(post: Post) {
        deps.contentEventReporter.onFirstFrame(screenId, post.id)
    }

    /** Terminal playback failure for a physical player. */
    fun onPlaybackFailed(post: Post) {
        deps.contentEventReporter.onPlaybackError(screenId, post.id)
    }

    /** Buffering started or stopped. */
    fun onBuffering(post: Post, active: Boolean) {
        deps.contentEventReporter.onBuffering(screenId, post.id, active)
    }

    /** The surface's impression threshold for this media — see [AdImpressionThresholds]. */
    private fun adImpressionThresholdMs(contentDurationMs: Long?): Long = when (contentType) {
        ContentType.POST -> AdImpressionThresholds.postMinPlayingMs(contentDurationMs)
        ContentType.REELS -> AdImpressionThresholds.reelMinPlayingMs(contentDurationMs)
    }

    /** Per-instance screen id for content events. */
    private val screenId: Long = SCREEN_IDS.incrementAndGet()
    // endregion

    private fun sendError(error: ActionError) {
        viewModelScope.launch { _errorEvent.send(error) }
    }

    internal fun updateHomeContinuation(continuation: HomeFeedContinuation?) {
        homeContinuation = continuation
        // Following keeps its cursor and ForYou stores previousBatch as the cursor, so snapshots
        // save a resumable position.
        lastLoadedCursor = when (continuation) {
            is HomeFeedContinuation.Following -> continuation.cursor
            is HomeFeedContinuation.ForYou -> continuation.previousBatch
            null -> null
        }
    }

    /**
     * Only recommendation sources can show ads; eligibility is read once, in init.
     */
    private fun shouldShowAds(): Boolean =
        (source is ContentSource.Recommendations || source is ContentSource.ReelsRecommendations) &&
            deps.adInventory.isEligible()

    /**
     * Provenance for a standalone post from the entry origin; an UNKNOWN origin falls back to
     * [singlePostFallback].
     */
    private fun standaloneProvenance(
        singlePostFallback: ContentProvenanceSource = ContentProvenanceSource.UNKNOWN,
    ): ContentProvenance {
        // This local shadows the source property inside this function.
        val source = when (origin) {
            ContentOrigin.DIRECT_LINK -> ContentProvenanceSource.DIRECT_LINK
            ContentOrigin.CHAT -> ContentProvenanceSource.CHAT
            ContentOrigin.PUSH -> ContentProvenanceSource.PUSH
            ContentOrigin.NOTIFICATIONS -> ContentProvenanceSource.NOTIFICATIONS
            // An UNKNOWN origin uses the caller's fallback; the shared-post path passes
            // DIRECT_LINK.
            ContentOrigin.UNKNOWN -> singlePostFallback
        }
        return ContentProvenance(source)
    }

    companion object {
        /**
         * Shared by every instance in the process; incrementAndGet makes the first id 1 and keeps
         * ids unique across threads.
         */
        private val SCREEN_IDS = AtomicLong()

        private const val PAGE_LIMIT = 10

        private const val DEFAULT_REACTION_KEY = ""

        private const val NEAR_BACKWARD = 1

        private const val NEAR_FORWARD = 1

        private const val FAR_FORWARD = 2

        private const val PREFETCH_INITIAL_NEAR = 2

        private const val PREFETCH_INITIAL_FAR = 2

        /**
         * The reaction level must be strictly greater than this value.
         */
        private const val CUSTOM_REACTION_MIN_LEVEL = 3

        /**
         * Applies only to a seedless start on an ad-eligible source.
         */
        private const val AD_WARMUP_TIMEOUT_MS = 300L
    }
}
