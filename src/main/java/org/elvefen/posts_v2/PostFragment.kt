/*
 * Shows a paged list of posts for the ContentSource stored in the fragment arguments, and turns
 * user actions on those posts into view-model calls, bottom sheets and activity launches.
 * onViewCreated builds a PlayerSession and a PostFragmentVH, then starts coroutines on the view
 * lifecycle. These push content, mute state, the reaction catalog, story-ring state and errors
 * into vh, toasts and a snackbar. Share and target loading from two view models drive one shared
 * progress dialog, and forwardedPost carries a post across the forward sheet's fragment result.
 * onDestroyView saves the centred position and a cache snapshot before clearing vh and the player
 * session. onResume and onPause pair EventBus registration, mute observation and playback resume
 * and pause.
 */
package org.elvefen.posts_v2

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.comments.view.CommentsBottomSheet
import org.elvefen.comments.view.CommentsDisabledBottomSheet
import org.elvefen.content_base.bottomsheet.more_actions.ContentActionsViewModel
import org.elvefen.content_base.bottomsheet.more_actions.ContentMoreActionsBottomSheet
import org.elvefen.content_base.state.ReactionCatalogState
import org.elvefen.content_base.state.ShareEvent
import org.elvefen.content_base.state.TargetEvent
import org.elvefen.content_base.view_model.ContentRefreshViewModel
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.ContentSource
import org.elvefen.domain.model.ContentType
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.Profile
import org.elvefen.domain.model.ShareAction
import org.elvefen.domain.model.recommendationContext
import org.elvefen.download.events.ContentDownloadProgressEvent
import org.elvefen.download.job.ContentDownloadJob
import org.elvefen.download.models.ContentDownloadStatus
import org.elvefen.events.taxonomy.ContentOrigin
import org.elvefen.events.taxonomy.Surface
import org.elvefen.events.taxonomy.withContentOrigin
import org.elvefen.media.player.MuteStateManager
import org.elvefen.media.player.PlayerSession
import org.elvefen.media.player.VideoPlayerFactory
import org.elvefen.openPremiumActivity
import org.elvefen.openProfile
import org.elvefen.openReels
import org.elvefen.openUrlOnBrowser
import org.elvefen.posts_v2.view.interfaces.OnPostViewCallback
import org.elvefen.posts_v2.view_model.PostViewModel
import org.elvefen.reactions.picker.ReactionPickerController
import org.elvefen.reactions.picker.ReactionPickerOverlay
import org.elvefen.stories_v2.ring.StoryRingViewModel
import org.elvefen.stories_v2.state.StoryRingStateProvider
import org.elvefen.super_like.sheet.SuperLikeBottomSheet
import org.elvefen.utils.SecureScreen
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.conversation.ConversationIntents
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.mms.GlideApp
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.util.CommunicationActions
import org.thoughtcrime.securesms.util.views.SimpleProgressDialog

/**
 * The fragment passes itself to PostFragmentVH as the OnPostViewCallback, so post taps, visibility
 * and playback events arrive here, and most of them forward straight to viewModel.
 */
class PostFragment : Fragment(R.layout.fragment_post), OnPostViewCallback {

    private val playerFactory: VideoPlayerFactory by inject()
    private val muteStateManager: MuteStateManager by inject()
    /**
     * This view model is scoped to the fragment rather than its view, so startPosition and the
     * reels data holder survive a view being destroyed and recreated.
     */
    private val viewModel: PostViewModel by viewModel()

    // Source the fragment was opened with, read from its arguments.
    private val contentSource: ContentSource by lazy { ContentSource.fromBundle(arguments) }

    /**
     * A new session is created in every onViewCreated and cleared in onDestroyView, so it is null
     * whenever no view exists.
     */
    private var playerSession: PlayerSession? = null

    /**
     * Non-null only while a dialog is on screen, and showLoading uses it as the guard against
     * opening a second dialog.
     */
    private var loadingDialog: SimpleProgressDialog.DismissibleDialog? = null

    /**
     * This view model is scoped to the activity, so its share loading, share events and errors are
     * shared with other fragments of the same activity.
     */
    private val actionsViewModel: ContentActionsViewModel by activityViewModel()

    // Shared with the parent fragment when there is one.
    private val refreshViewModel: ContentRefreshViewModel by viewModel(ownerProducer = { parentFragment ?: this })

    private val ringProvider: StoryRingStateProvider by inject()
    private val storyRingViewModel: StoryRingViewModel by viewModel()

    /**
     * Set in onViewCreated and nulled in onDestroyView, so callbacks that can arrive without a
     * view read it with ?. or return early.
     */
    internal var vh: PostFragmentVH? = null

    // Post waiting for the result of the forward sheet.
    internal var forwardedPost: Post? = null

    /**
     * Created once per view, and dismissed in both onPause and onDestroyView so the overlay never
     * outlives the visible screen.
     */
    internal var reactionPicker: ReactionPickerController? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be assigned before the constructor below, which reads it with !!.
        playerSession = PlayerSession(playerFactory)
        val vh = PostFragmentVH(
            this,
            playerSession!!,
            ringProvider,
            viewLifecycleOwner.lifecycleScope,
            refreshViewModel::setRefreshing,
        )
        // Every emission from ringProvider redraws the story rings, and the collection ends when
        // the view lifecycle scope is cancelled.
        viewLifecycleOwner.lifecycleScope.launch {
            ringProvider.changes.collect {
                vh.refreshStoryRings()
            }
        }
        this.vh = vh

        // onDestroyView stores the last centred position in the fragment-scoped view model, and it
        // is read back here, so a recreated view reopens where the previous one stopped.
        vh.setStartPosition(viewModel.startPosition)
        vh.onViewCreated(view, GlideApp.with(this))

        val activity = requireActivity()
        reactionPicker = ReactionPickerController(activity)
        // The catalog is requested as soon as the view exists, so the picker usually has data
        // before the first long-press, and collectLatest drops a catalog state that is still being
        // applied when a newer one arrives.
        viewModel.ensureReactionCatalog()
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.reactionCatalog.collectLatest { state ->
                applyReactionCatalog(state)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            storyRingViewModel.open.collect(StoryLaunchCollector(this@PostFragment))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // This reads the vh field rather than the local, so the update does nothing once
            // onDestroyView has cleared it.
            storyRingViewModel.loadingAuthorId.collect { authorId ->
                this@PostFragment.vh?.applyStoryLoading(authorId)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // The emitted value is ignored, and every error emission shows the same generic
            // network-error toast.
            storyRingViewModel.error.collect {
                Toast.makeText(
                    requireContext(),
                    R.string.NetworkFailure__network_error_check_your_connection_and_try_again,
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // With collectLatest, a new page of data cancels the block still handling the previous
            // one, so only the newest content is submitted.
            viewModel.content.collectLatest { data ->
                submitPagedPosts(vh, data)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // refreshTrigger comes from the view model shared with the parent fragment, so a
            // refresh started in the parent reaches this list, while the setRefreshing reference
            // given to PostFragmentVH lets it report back.
            refreshViewModel.refreshTrigger.collect { this@PostFragment.vh?.refresh() }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            muteStateManager.isMuted.collectLatest { muted -> vh.updateMute(muted) }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Errors from both view models end up in the same snackbar.
            merge(viewModel.errorEvent, actionsViewModel.errorEvent).collect(ActionErrorCollector(view))
        }

        observeShare()
        observeTargetEvents(view)
        SecureScreen.protect(this)
    }

    private fun observeShare() {
        // The listener is tied to viewLifecycleOwner, and the result is ignored when no
        // forwardedPost is pending.
        childFragmentManager.setFragmentResultListener("result_key", viewLifecycleOwner) { _, bundle ->
            val post = forwardedPost ?: return@setFragmentResultListener
            // The share is tracked even when no recipients come back, but onSharedToDm runs only
            // for a non-empty list, and clearing forwardedPost keeps a later result from being
            // charged to the same post.
            viewModel.trackActivity("shares", post.id)
            bundle.getStringArrayList("result_recipients")
                ?.takeIf { it.isNotEmpty() }
                ?.let { viewModel.onSharedToDm(post, it) }
            forwardedPost = null
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // One dialog for both loading states.
            combine(actionsViewModel.shareLoading, viewModel.targetLoading) { share, target ->
                target || share
            }
                .distinctUntilChanged()
                .collectLatest { loading -> if (loading) showLoading() else dismissLoading() }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            actionsViewModel.shareEvent.collect(ShareEventCollector(this@PostFragment))
        }
    }

    private fun observeTargetEvents(view: View) {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.targetEvent.collect(TargetEventCollector(this@PostFragment, view))
        }
    }

    /**
     * Does nothing when the fragment is detached, and otherwise opens the existing thread for the
     * recipient if one exists. It also carries the host activity's incoming EXTRA_TEXT, data URI
     * and MIME type into the new conversation.
     */
    internal fun launchConversation(recipient: Recipient) {
        val activity = activity ?: return
        val threadId = SignalDatabase.threads().getThreadIdIfExistsFor(recipient.id)
        activity.startActivity(
            ConversationIntents.createBuilder(activity, recipient.id, threadId)
                .withDraftText(activity.intent.getStringExtra(Intent.EXTRA_TEXT))
                .withDataUri(activity.intent.data)
                .withDataType(activity.intent.type)
                .build(),
        )
    }

    // region SimpleProgressDialog

    internal fun showLoading() {
        if (loadingDialog != null) return // already showing
        loadingDialog = SimpleProgressDialog.showDelayed(requireContext())
    }

    internal fun dismissLoading() {
        // When no dialog is shown this only resets the field to null, so a repeated or paired
        // dismiss is harmless.
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    // endregion

    // region Lifecycle

    fun feedRecyclerView(): RecyclerView? = vh?.recyclerView()

    override fun onDestroyView() {
        // The order is required here: the centred position and the cache snapshot are read from vh
        // before vh.onDestroyView runs and before vh is cleared.
        vh?.let { viewModel.updateStartPosition(it.findCenterPosition()) }
        cacheCurrentState()
        vh?.onDestroyView()
        vh = null
        playerSession = null
        dismissLoading()
        reactionPicker?.dismiss()
        reactionPicker = null
        super.onDestroyView()
    }

    private fun cacheCurrentState() {
        // Sources whose cacheKey is null for posts are not cached, and a missing vh skips saving
        // as well.
        val key = contentSource.cacheKey(ContentType.POST) ?: return
        val holder = vh ?: return
        viewModel.saveCache(key, holder.getSnapshot(), holder.findCenterPosition())
    }

    override fun onResume() {
        super.onResume()
        // EventBus throws when the same subscriber registers twice, hence the check. Because
        // onDownloadProgress is sticky, registering also delivers the last progress event that was
        // posted.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        muteStateManager.startObserving()
        viewModel.onScreenResumed()
        vh?.resume()
    }

    /**
     * Undoes onResume in roughly reverse order, so playback stops before the screen is reported
     * paused and before events stop arriving.
     */
    override fun onPause() {
        vh?.pause()
        viewModel.onScreenPaused()
        reactionPicker?.dismiss()
        muteStateManager.stopObserving()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onPause()
    }

    override fun onStoryAvatarTap(authorId: String, avatarUrl: String?, avatarScreenRect: Rect) {
        storyRingViewModel.openStory(authorId, avatarUrl, avatarScreenRect)
    }

    // endregion

    // region OnPostViewCallback

    override fun onUserProfilePressed(user: Profile?, self: Boolean) {
        requireContext().openProfile(
            profileId = user?.numericId,
            username = user?.username,
            isSelf = self,
            forawradedUUID = user?.uuid,
        )
    }

    override fun onFollowPressed(author: Profile) = viewModel.toggleFollow(author)

    override fun onLikePressed(item: ContentItem) = viewModel.toggleLike(item)

    override fun onReactionRequested(item: ContentItem, anchorScreenRect: Rect) {
        // When custom reactions are unavailable, the long-press falls back to a plain like toggle.
        if (!viewModel.canUseCustomReactions()) {
            viewModel.toggleLike(item)
            return
        }
        viewModel.ensureReactionCatalog()
        // The picker opens with the catalog's current value even if it is still loading, and
        // onRetry asks the view model to refresh it.
        reactionPicker?.show(
            anchorScreenRect = anchorScreenRect,
            placement = ReactionPickerOverlay.Placement.ABOVE,
            initialState = viewModel.reactionCatalog.value,
            onSelected = { reaction -> viewModel.react(item, reaction.key) },
            onRetry = { viewModel.refreshReactionCatalog() },
        )
    }

    override fun onLikeCountPressed(data: Post) {
        startActivity(PostLikesActivity.newIntent(requireContext(), data.id))
    }

    override fun onCommentPressed(item: ContentItem) {
        val post = item.post
        // The author can always comment on their own post, whatever commentAvailable says.
        val canComment = post.isSelf || post.commentAvailable
        if (!canComment) {
            CommentsDisabledBottomSheet().show(
                childFragmentManager,
                CommentsDisabledBottomSheet::class.java.name,
            )
        } else {
            // If the author or their numericId is missing, nothing opens.
            val userId = post.user?.numericId?.toInt() ?: return
            CommentsBottomSheet.create(
                postId = post.id,
                userId = userId,
                isSelf = post.isSelf,
                recommendationContext = item.recommendationContext(),
            ).show(childFragmentManager, CommentsBottomSheet::class.java.name)
        }
    }

    override fun onSuperLikePressed(data: Post) {
        SuperLikeBottomSheet
            .newInstance(viewModel.getNewStatePost(data), data.isSelf)
            .show(childFragmentManager, SuperLikeBottomSheet.TAG)
    }

    override fun onSharePressed(post: Post) = actionsViewModel.generateShare(post, ShareAction.FORWARD)

    override fun onMoreBtnPressed(post: Post) {
        ContentMoreActionsBottomSheet
            .newInstance(viewModel.getNewStatePost(post))
            .show(childFragmentManager, ContentMoreActionsBottomSheet.TAG)
    }

    override fun onLinkClicked(url: String) {
        when {
            // Mentions open the profile by username without the prefix, so "@user1" becomes
            // "user1". Hashtags do nothing, and any other text is opened as a browser link.
            url.startsWith("@") -> requireContext().openProfile(username = url.removePrefix("@"))
            url.startsWith("#") -> { /* hashtags are ignored */ }
            else -> CommunicationActions.openBrowserLink(requireContext(), url)
        }
    }

    override fun onPostPlayingDelta(post: Post, deltaMs: Long, contentDurationMs: Long?) {
        viewModel.onPlaybackDelta(post, deltaMs, contentDurationMs)
    }

    override fun onPostLooped(post: Post) = viewModel.onLoopCompleted(post)

    override fun onPostVisible(item: ContentItem, position: Int) {
        // The surface reported for analytics depends only on whether the host activity is
        // PostActivity.
        val surface = if (activity is PostActivity) Surface.POST else Surface.FEED
        viewModel.onItemActive(item, surface)
    }

    override fun onPostInvisible(post: Post) = viewModel.onItemInactive(post)

    override fun onPostFirstFrame(post: Post) = viewModel.onFirstFrame(post)

    override fun onPostPlaybackFailed(post: Post) = viewModel.onPlaybackFailed(post)

    override fun onPostBuffering(post: Post, active: Boolean) = viewModel.onBuffering(post, active)

    override fun onTargetPressed(data: Post) = viewModel.onTargetPressed(data)

    override fun onTargetInfoPressed() = requireContext().openUrlOnBrowser("https://app.example/helps/ads")

    override fun onTargetHidePressed() = requireContext().openPremiumActivity(1)

    override fun onMuteToggled() = muteStateManager.toggleMute()

    override fun onAdultContentRejected() {}

    /**
     * A negative position means no item is centred. The player position is saved before leaving,
     * and sources that the handoff does not cover fall back to handing over the full snapshot with
     * the centred index.
     */
    override fun onVideoItemPressed() {
        val h = vh ?: return
        val pos = h.findCenterPosition()
        if (pos < 0) return
        playerSession?.saveCurrentPosition()
        if (openCurrentAsReelsHandoff(h, pos)) return
        viewModel.setDataHolder(h.getSnapshot(), pos)
        requireContext().openReels(source = contentSource)
    }

    /**
     * Follows the same path as onVideoItemPressed, except that the player position is not saved
     * first.
     */
    override fun openReels() {
        val h = vh ?: return
        val pos = h.findCenterPosition()
        if (pos < 0) return
        if (openCurrentAsReelsHandoff(h, pos)) return
        viewModel.setDataHolder(h.getSnapshot(), pos)
        requireContext().openReels(source = contentSource)
    }

    /**
     * Opens reels at the item after the current one when the snapshot has one.
     */
    override fun openOtherReels() {
        val h = vh ?: return
        val snapshot = h.getSnapshot()
        val pos = h.findCenterPosition()
        if (pos < 0) return
        // The handoff is tried with pos + 1, and getOrNull returns null past the end, so the
        // handoff fails and the code falls through.
        if (openCurrentAsReelsHandoff(h, pos + 1)) return
        val nextPos = pos + 1
        // For example, with a snapshot of size 5 and the centre at 4, nextPos is 5 and not below
        // 5. Reels then open without a new data holder being set.
        if (nextPos < snapshot.size) {
            viewModel.setDataHolder(snapshot, nextPos)
            requireContext().openReels(source = contentSource)
        } else {
            requireContext().openReels(source = contentSource)
        }
    }

    /**
     * Hands the item at [pos] to reels for feed and profile sources.
     * Returns `true` when reels were opened this way.
     */
    private fun openCurrentAsReelsHandoff(h: PostFragmentVH, pos: Int): Boolean {
        // An out-of-range position returns false, which lets the caller fall back to the snapshot
        // path.
        val item = h.getSnapshot().getOrNull(pos) ?: return false
        val post = item.post

        // Subscriptions and recommendations seed reels with the item, while own and other-user
        // content anchor on it as a profile video. Any other source returns false without opening
        // anything.
        when (contentSource) {
            is ContentSource.Subscriptions, is ContentSource.Recommendations -> {
                viewModel.setDataHolderSeed(item)
            }
            is ContentSource.MyContent, is ContentSource.UserContent -> {
                viewModel.setDataHolderProfileVideoAnchor(item)
            }
            else -> return false
        }

        requireContext().openReels(source = contentSource)
        return true
    }

    override fun onLikeAnimation(globalX: Float, globalY: Float, rotation: Float, bounds: Rect) {
        vh?.playLikeAnimation(globalX, globalY, rotation, bounds)
    }

    // endregion

    // region Download events

    override fun onCancelDownloadPressed() = ContentDownloadJob.cancel()

    /**
     * peek lets the view model read posts around centerPosition without receiving the whole list.
     */
    override fun onPrefetchNeeded(peek: (Int) -> Post?, count: Int, centerPosition: Int) {
        viewModel.prefetchAround(peek, count, centerPosition)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onDownloadProgress(event: ContentDownloadProgressEvent) {
        // The progress is passed to vh for every status, not only the terminal ones.
        val progress = event.progress
        vh?.updateDownloadProgress(progress)
        // Terminal statuses remove the sticky event, so it is not delivered again on the next
        // register in onResume. Other statuses stay sticky, so a screen that resumes still sees
        // current progress.
        when (progress.status) {
            ContentDownloadStatus.COMPLETED ->
                EventBus.getDefault().removeStickyEvent(event)

            ContentDownloadStatus.ALREADY_DOWNLOADED -> {
                // Because the sticky event is removed right after this toast, the toast appears
                // only once per event.
                Toast.makeText(requireContext(), R.string.already_downloaded, Toast.LENGTH_SHORT).show()
                EventBus.getDefault().removeStickyEvent(event)
            }

            ContentDownloadStatus.FAILED ->
                EventBus.getDefault().removeStickyEvent(event)

            else -> Unit
        }
    }

    // endregion

    companion object {
        fun newInstance(
            source: ContentSource = ContentSource.Recommendations,
            origin: ContentOrigin = ContentOrigin.UNKNOWN
        ): PostFragment =
            PostFragment().apply {
                // contentSource reads this bundle back lazily through ContentSource.fromBundle.
                arguments = source.toBundle().withContentOrigin(origin)
            }
    }
}
