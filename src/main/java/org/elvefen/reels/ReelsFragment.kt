/*
 * Shows a paged, vertically played feed of reels and turns the view holder's callbacks into view
 * model calls, bottom sheets, profile opens and conversation launches. onViewCreated builds a
 * fresh player session and view holder, then starts collectors on the view lifecycle for the
 * reaction catalog, story rings, paged content, refresh triggers, errors, share and target events,
 * so all of them stop when the view is destroyed. Sharing runs in two steps: the actions view
 * model produces a share event, and a later child fragment result under "result_key" acts only if
 * forwardedPost is set at that moment. onDestroyView saves the feed position and a cached snapshot
 * before it releases the holder. EventBus registration follows onResume and onPause, and through
 * it sticky download progress reaches the holder.
 */
package org.elvefen.reels

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.merge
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
import org.elvefen.media.player.PlayerSession
import org.elvefen.media.player.VideoPlayerFactory
import org.elvefen.openProfile
import org.elvefen.reactions.picker.ReactionPickerController
import org.elvefen.reactions.picker.ReactionPickerOverlay
import org.elvefen.reels.view.interfaces.OnReelsViewCallback
import org.elvefen.reels.view_model.ReelsViewModel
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

class ReelsFragment : Fragment(R.layout.fragment_reels), OnReelsViewCallback {

    /**
     * Scoped to this fragment, so it survives a view being rebuilt, and the saved start position
     * and cache survive with it.
     */
    private val viewModel: ReelsViewModel by viewModel()
    /**
     * Taken from the activity, so other fragments in the same activity share its share state and
     * error state.
     */
    private val actionsViewModel: ContentActionsViewModel by activityViewModel()
    /**
     * Set in onViewCreated and cleared in onDestroyView, so every use outside that window has to
     * go through a null check.
     */
    internal var viewHolder: ReelsFragmentVH? = null
    internal var reactionPicker: ReactionPickerController? = null
    /**
     * Holds at most one dialog; null means none is showing or pending.
     */
    private var loadingDialog: SimpleProgressDialog.DismissibleDialog? = null
    private var playerSession: PlayerSession? = null
    /**
     * The post whose share result is awaited; the result listener ignores results while this is
     * null and clears it after use.
     */
    internal var forwardedPost: Post? = null

    /**
     * Scoped to the parent fragment when there is one, so the parent and this feed read and write
     * the same refresh state; otherwise it falls back to this fragment.
     */
    private val refreshViewModel by viewModel<ContentRefreshViewModel>(ownerProducer = { parentFragment ?: this })

    private val playerFactory: VideoPlayerFactory by inject()

    private val ringProvider: StoryRingStateProvider by inject()

    private val storyRingViewModel by viewModel<StoryRingViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new session for each view, handed to the holder as its player pool and cleared in
        // onDestroyView.
        playerSession = PlayerSession(playerFactory)

        viewHolder =
            ReelsFragmentVH(
                onReelsViewCallback = this@ReelsFragment,
                playerPool = playerSession!!,
                ringProvider = ringProvider,
                scope = viewLifecycleOwner.lifecycleScope,
                onRefreshStateChanged = refreshViewModel::setRefreshing,
            ).also {
                viewLifecycleOwner.lifecycleScope.launch {
                    // Any ring state change redraws the story rings, whatever the change was.
                    ringProvider.changes.collect(ReelsFragmentRefreshCollector(it))
                }
                // Assigned inside also as well, so the field already points at the holder while
                // its onViewCreated runs, before the outer assignment completes.
                viewHolder = it
                // The start position is written back in onDestroyView, so a rebuilt view opens at
                // the last item shown.
                it.setStartPosition(viewModel.startPosition)
                it.onViewCreated(view, GlideApp.with(this@ReelsFragment))
            }
        reactionPicker =
            ReactionPickerController(
                requireActivity(),
            )
        // Starts loading the catalog before its flow is collected below, so the collector gets the
        // loaded value.
        viewModel.ensureReactionCatalog()

        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest drops an unfinished apply when a newer catalog arrives.
            viewModel.reactionCatalog.collectLatest { catalog -> applyReactionCatalog(catalog) }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            storyRingViewModel.open.collect(ReelsFragmentStoriesCollector(this@ReelsFragment))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Passes the id of the author whose story is loading, so the holder can mark that
            // avatar.
            storyRingViewModel.loadingAuthorId.collect { authorId ->
                viewHolder?.applyStoryLoading(authorId)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // The emitted value is ignored; every emission shows the same short toast.
            storyRingViewModel.error.collect {
                Toast.makeText(requireContext(), R.string.stories_unavailable_try_again, Toast.LENGTH_SHORT).show()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // A new paging emission cancels the previous submit. Emissions that arrive while the
            // holder is null are skipped.
            viewModel.content.collectLatest { content ->
                viewHolder?.let { submitPaging(it, content) }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            refreshViewModel.refreshTrigger.collect(ReelsFragmentRefreshCollectorFlow(this@ReelsFragment))
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Errors from both view models go to one collector, bound to the root view.
            merge(viewModel.errorEvent, actionsViewModel.errorEvent).collect(ReelsFragmentActionErrorCollector(view))
        }

        observeShare()
        observeTargetEvents(view)
        SecureScreen.protect(this)
    }

    private fun observeShare() {
        childFragmentManager.setFragmentResultListener(
            "result_key",
            viewLifecycleOwner,
        ) { _, bundle ->
            val sharingPost = forwardedPost ?: return@setFragmentResultListener
            // Counted before the recipient check, so the share is tracked even when the result
            // lists no recipients.
            viewModel.trackActivity("shares", sharingPost.id)

            // A missing key yields an empty list, so onSharedToDm is not called.
            val recipientUuIds =
                bundle.getStringArrayList("result_recipients").orEmpty()
            if (recipientUuIds.isNotEmpty()) viewModel.onSharedToDm(sharingPost, recipientUuIds)
            // Cleared so that a later result with no new share in between is ignored.
            forwardedPost = null
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // The dialog stays up while either flow reports loading. For example, share true and
            // target false gives true, and target turning true afterwards still gives true, which
            // distinctUntilChanged filters out, so the dialog is not shown twice.
            combine(
                actionsViewModel.shareLoading,
                viewModel.targetLoading,
            ) { shareLoading, targetLoading -> shareLoading || targetLoading }
                .distinctUntilChanged()
                .collectLatest { loading -> if (loading) showLoading() else dismissLoading() }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            actionsViewModel.shareEvent.collect(ReelsFragmentShareCollector(this@ReelsFragment))
        }
    }

    private fun observeTargetEvents(root: View) {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.targetEvent.collect(ReelsFragmentTargetCollector(this@ReelsFragment, root))
        }
    }

    internal fun launchConversation(recipient: Recipient) {
        // Returns silently when the fragment is detached from its activity.
        val activity = activity ?: return
        val builder =
            ConversationIntents.createBuilder(
                activity,
                recipient.id,
                SignalDatabase.threads.getThreadIdIfExistsFor(recipient.id),
            )
        // Carries the host activity's intent text, data URI and type into the conversation as a
        // draft.
        val intent =
            builder
                .withDraftText(activity.intent.getStringExtra(Intent.EXTRA_TEXT))
                .withDataUri(activity.intent.data)
                .withDataType(activity.intent.type)
                .build()
        activity.startActivity(intent)
    }

    internal fun showLoading() {
        // The null check stops a second dialog while one is pending or showing; dismissLoading
        // resets it.
        if (loadingDialog == null) loadingDialog = SimpleProgressDialog.showDelayed(requireContext())
    }

    internal fun dismissLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    override fun onDestroyView() {
        // Must run before the holder is released, because both this line and cacheCurrentState
        // read from the holder.
        viewHolder?.findCurrentPosition()?.let { viewModel.updateStartPosition(it) }
        cacheCurrentState()
        viewHolder?.onDestroyView()
        viewHolder = null
        playerSession = null
        // Dismisses a pending dialog so it does not outlive the view.
        dismissLoading()
        reactionPicker?.dismiss()
        reactionPicker = null
        super.onDestroyView()
    }

    private fun cacheCurrentState() {
        // Sources without a cache key for reels save nothing.
        val key = ContentSource.fromBundle(arguments).cacheKey(ContentType.REELS) ?: return
        val holder = viewHolder ?: return
        viewModel.saveCache(key, holder.getSnapshot(), holder.findCurrentPosition())
    }

    override fun onResume() {
        super.onResume()

        // EventBus rejects a second registration of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        viewModel.onScreenResumed()
        viewHolder?.resume()
    }

    override fun onPause() {
        // Stores the playback position before the holder pauses the players.
        playerSession?.saveCurrentPosition()
        viewHolder?.pause()
        viewModel.onScreenPaused()
        reactionPicker?.dismiss()

        // Unregistering stops delivery while paused. The latest sticky progress event is delivered
        // again on the next register in onResume.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }

        super.onPause()
    }

    /**
     * Because the subscription is sticky, the latest progress event posted while paused is
     * delivered on resume. Terminal statuses remove it so it is not replayed; other statuses leave
     * it in place so the holder's progress can be restored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onDownloadProgress(event: ContentDownloadProgressEvent) {
        val downloadProgress = event.progress
        viewHolder?.updateDownloadProgress(downloadProgress)
        when (downloadProgress.status) {
            ContentDownloadStatus.COMPLETED ->
                EventBus.getDefault().removeStickyEvent(event)

            ContentDownloadStatus.ALREADY_DOWNLOADED -> {
                Toast
                    .makeText(
                        requireContext(),
                        R.string.already_downloaded,
                        Toast.LENGTH_SHORT,
                    ).show()
                EventBus.getDefault().removeStickyEvent(event)
            }

            ContentDownloadStatus.FAILED ->
                EventBus.getDefault().removeStickyEvent(event)

            else -> {
                // no-op
            }
        }
    }

    override fun onAdultContentRejected() {
    }

    /**
     * The avatar's screen rect is passed on with the author id and avatar URL.
     */
    override fun onStoryAvatarTap(authorId: String, avatarUrl: String?, avatarScreenRect: Rect) {
        storyRingViewModel.openStory(authorId, avatarUrl, avatarScreenRect)
    }

    override fun onUserProfilePressed(user: Profile?, self: Boolean) {
        // A null user opens the profile with null id, username and uuid, relying only on isSelf.
        requireContext()
            .openProfile(
                profileId = user?.numericId,
                username = user?.username,
                isSelf = self,
                forawradedUUID = user?.uuid,
            )
    }

    override fun onFollowPressed(author: Profile) {
        viewModel.toggleFollow(author)
    }

    override fun onLikePressed(item: ContentItem) {
        viewModel.toggleLike(item)
    }

    override fun onReactionRequested(item: ContentItem, anchorScreenRect: Rect) {
        // Without custom reactions, a reaction request falls back to a plain like toggle and no
        // picker is shown.
        if (!viewModel.canUseCustomReactions()) return viewModel.toggleLike(item)
        viewModel.ensureReactionCatalog()
        // Opens with the current catalog value, which may still be loading or failed; retry
        // triggers a catalog refresh.
        reactionPicker?.show(
            anchorScreenRect = anchorScreenRect,
            placement = ReactionPickerOverlay.Placement.LEFT_OF,
            initialState = viewModel.reactionCatalog.value,
            onSelected = { reaction -> viewModel.react(item, reaction.key) },
            onRetry = { viewModel.refreshReactionCatalog() },
        )
    }

    override fun onSuperLikePressed(data: Post) {
        SuperLikeBottomSheet
            .newInstance(viewModel.getNewStatePost(data), data.isSelf)
            .show(childFragmentManager, SuperLikeBottomSheet.TAG)
    }

    override fun onCommentPressed(item: ContentItem) {
        val post = item.post
        // The disabled sheet is shown only for other users' posts with comments turned off; the
        // owner always gets the comments sheet.
        if (!post.isSelf && !post.commentAvailable) {
            CommentsDisabledBottomSheet().show(childFragmentManager, CommentsDisabledBottomSheet::class.java.name)
        } else {
            CommentsBottomSheet
                .create(
                    postId = post.id,
                    userId = post.user?.numericId?.toInt() ?: return,
                    isSelf = post.isSelf,
                    recommendationContext = item.recommendationContext(),
                ).show(childFragmentManager, CommentsBottomSheet::class.java.name)
        }
    }

    override fun onBookmarkPressed(data: Post) {
        viewModel.toggleBookmark(data)
    }

    override fun onSharePressed(post: Post) {
        // Only starts generating the share; the shareEvent collector started in observeShare
        // handles the result.
        actionsViewModel.generateShare(post, ShareAction.FORWARD)
    }

    override fun onMoreBtnPressed(post: Post) {
        ContentMoreActionsBottomSheet
            .newInstance(post = viewModel.getNewStatePost(post), contentType = ContentType.REELS)
            .show(childFragmentManager, ContentMoreActionsBottomSheet.TAG)
    }

    override fun onLinkClicked(url: String) {
        // "@alice" opens the profile of username "alice"; links starting with "#" do nothing;
        // anything else opens in the browser.
        when {
            url.startsWith("@") -> requireContext()
                .openProfile(username = url.removePrefix("@"))

            url.startsWith("#") -> {
                // no-op
            }

            else -> CommunicationActions.openBrowserLink(requireContext(), url)
        }
    }

    override fun onPostPlayingDelta(post: Post, deltaMs: Long, contentDurationMs: Long?) {
        viewModel.onPlaybackDelta(post, deltaMs, contentDurationMs)
    }

    override fun onPostLooped(post: Post) = viewModel.onLoopCompleted(post)

    override fun onPostVisible(item: ContentItem, position: Int) {
        // The position is ignored; only the item is reported, with the reels surface.
        viewModel.onItemActive(item, Surface.REELS)
    }

    override fun onPostInvisible(post: Post) {
        viewModel.onItemInactive(post)
    }

    override fun onPostFirstFrame(post: Post) = viewModel.onFirstFrame(post)

    override fun onPostPlaybackFailed(post: Post) = viewModel.onPlaybackFailed(post)

    override fun onPostBuffering(post: Post, active: Boolean) = viewModel.onBuffering(post, active)

    override fun onTargetPressed(data: Post) = viewModel.onTargetPressed(data)

    override fun onLikeAnimation(globalX: Float, globalY: Float, rotation: Float, bounds: Rect) {
        viewHolder?.playLikeAnimation(globalX, globalY, rotation, bounds)
    }

    override fun onCancelDownloadPressed() {
        // Cancels through the job's static cancel, with no reference to a particular post.
        ContentDownloadJob.cancel()
    }

    /**
     * peek lets the view model look up posts by adapter index around centerPosition, to prefetch
     * count items.
     */
    override fun onPrefetchNeeded(
        peek: (index: Int) -> Post?,
        count: Int,
        centerPosition: Int,
    ) = viewModel.prefetchAround(peek, count = count, centerPosition = centerPosition)

    companion object {
        // The source and origin are stored in arguments; cacheCurrentState later reads the source
        // back from them to build its cache key.
        fun newInstance(
            source: ContentSource = ContentSource.ReelsRecommendations,
            origin: ContentOrigin = ContentOrigin.UNKNOWN,
        ): ReelsFragment =
            ReelsFragment().apply {
                arguments = source.toBundle().withContentOrigin(origin)
            }
    }
}
