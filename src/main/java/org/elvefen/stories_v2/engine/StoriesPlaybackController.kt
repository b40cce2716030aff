/*
 * Connects a ViewPager2 of story pages to the stories ViewModel by treating one attached page view
 * at a time as the active view. Page selection and child-attach events both lead to bindActive,
 * which releases the previous view, registers this object as the view's callback, and either hands
 * an already loaded user to the ViewModel or loads the reel first. The ViewModel answers through
 * the PlaybackEffects methods, which start or stop a frame loop, show segments and prefetch
 * neighbouring media. Each view callback is forwarded to the ViewModel or to a constructor lambda.
 * attach must run before use and detach undoes it, cancelling every job tied to the active view.
 */
package org.elvefen.stories_v2.engine

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.awaitFrame

import org.elvefen.domain.stories.model.SegmentContent
import org.elvefen.domain.stories.model.SegmentMediaType
import org.elvefen.domain.stories.model.StoryMedia
import org.elvefen.domain.stories.model.StorySegment
import org.elvefen.domain.stories.model.UserStory
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.stories_v2.state.OverlayState
import org.elvefen.stories_v2.state.PlaybackState
import org.elvefen.stories_v2.state.firstUnseenSegment
import org.elvefen.stories_v2.view.StorySegmentItemView
import org.elvefen.stories_v2.viewmodel.StoriesViewerViewModel

/**
 * Bridges the active [StorySegmentItemView] page of the [ViewPager2] to the ViewModel: it binds
 * the active page's view, drives the frame clock, shows segments, preloads neighbouring media and
 * the next story, and relays the view's [StorySegmentItemView.Callback] into the ViewModel/effects.
 */
class StoriesPlaybackController(
    private val viewPager: ViewPager2,
    private val scope: CoroutineScope,
    private val playerPool: VideoPlayerPool,
    private val vm: StoriesViewerViewModel,
    private val getUserAt: (Int) -> UserStory?,
    private val loadSegment: suspend (authorId: String, segmentServerId: String) -> SegmentContent.Ready,
    private val loadReel: suspend (authorId: String) -> UserStory,
    private val preloadImage: (url: String, width: Int, height: Int) -> Unit,
    private val onLikeFailed: () -> Unit,
    private val onDeleteRequested: () -> Unit,
    private val onUploadDeleteRequested: () -> Unit,
    private val showDeleteError: () -> Unit,
    private val showPushMuteError: () -> Unit,
    private val onExhausted: (Boolean) -> Unit,
    private val onOverlayRequest: (OverlayState) -> Unit,
    private val onCaptionLink: (String) -> Unit,
    private val onAnonymousBadge: () -> Unit,
    private val onClose: () -> Unit,
    private val openAuthorProfile: (String, Boolean) -> Unit,
    private val onDismissDragProgress: (Float) -> Unit,
) : StorySegmentItemView.Callback, StoriesViewerViewModel.PlaybackEffects {

    /**
     * The cast assumes the ViewPager2's first child is its internal RecyclerView; the child-attach
     * listener and the layer toggling both work on that view.
     */
    private val recyclerView = viewPager.getChildAt(0) as RecyclerView
    private var activeView: StorySegmentItemView? = null
    private var frameJob: Job? = null
    private var loadJob: Job? = null
    private var reelJob: Job? = null
    private var prefetchJob: Job? = null
    /**
     * Last selected page, starting at 0; the attach listener matches against it, and prefetch uses
     * it to find the next story.
     */
    private var desiredPosition = 0

    private val pageCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            // Stored before binding, because viewAt returns null while the page's holder is not
            // laid out; the attach listener then binds it.
            desiredPosition = position
            bindActive(position, viewAt(position))
        }

        override fun onPageScrollStateChanged(state: Int) {
            // True for both the dragging and settling states, so layers stay on until the pager is
            // fully idle.
            val dragging = state != ViewPager2.SCROLL_STATE_IDLE
            // Pages render on hardware layers while a swipe is in flight; the VM is told about
            // the transition.
            val gpuLayer = if (dragging) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_NONE
            for (i in 0 until recyclerView.childCount) {
                recyclerView.getChildAt(i).setLayerType(gpuLayer, null)
            }
            vm.onTransitioning(dragging)
        }
    }

    // The selected page's view may be attached only after selection; bind it once it is.
    private val childListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            val holder = recyclerView.getChildViewHolder(view)
            // Only the selected page becomes active; neighbours the pager attaches are ignored.
            if (holder.bindingAdapterPosition == desiredPosition) {
                bindActive(desiredPosition, view as? StorySegmentItemView)
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            // Releasing the active view on detach keeps jobs, the player and ViewModel effects off
            // a view the RecyclerView may recycle.
            if (view === activeView) clearActive()
        }
    }

    fun attach() {
        // Progress is routed through activeView at call time, so updates are dropped while no page
        // is active.
        vm.effects = this
        vm.progressSink = { segment, fraction -> activeView?.setProgress(segment, fraction) }
        vm.onExhausted = onExhausted
        viewPager.registerOnPageChangeCallback(pageCallback)
        recyclerView.addOnChildAttachStateChangeListener(childListener)
    }

    fun detach() {
        viewPager.unregisterOnPageChangeCallback(pageCallback)
        recyclerView.removeOnChildAttachStateChangeListener(childListener)
        // Clearing the active view before removing the ViewModel hooks stops the frame loop and
        // pending loads first.
        clearActive()
        vm.effects = null
        vm.progressSink = null
        vm.onExhausted = null
    }

    // --- active page binding -------------------------------------------------------------

    private fun bindActive(position: Int, view: StorySegmentItemView?) {
        view ?: return
        // A no-op when both the page callback and the attach listener report the same view; a
        // position with no user leaves the old binding in place.
        if (view === activeView) return
        val user = getUserAt(position) ?: return

        // The previous view is released before the new one takes over, so its jobs and player
        // cannot act on the new page.
        clearActive()
        activeView = view
        view.setCallback(this)

        // An unavailable story is only bound for display; onPageSelected is never called, so
        // playback does not start.
        if (user.unavailableReason != null) {
            view.bind(user)
            return
        }

        if (user.segmentsLoaded) {
            vm.onPageSelected(position, user)
        } else {
            // Reels without loaded segments are fetched first, with the loading flag raised
            // meanwhile.
            vm.setLoading(true)
            reelJob = scope.launch {
                try {
                    val reel = loadReel(user.author.id)
                    // Drops the result if another page became active while the reel was loading.
                    if (activeView === view) {
                        view.bind(reel)
                        // Keep the publish time of the listed story on the loaded reel.
                        vm.onPageSelected(position, reel.copy(latestPublishedAtMs = user.latestPublishedAtMs))
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancellation ends the coroutine instead of counting as a load
                    // failure.
                    throw e
                } catch (e: Exception) {
                    // On failure only the loading flag is cleared; the page stays bound but the
                    // ViewModel gets no selection.
                    vm.setLoading(false)
                }
            }
        }
    }

    private fun clearActive() {
        stopFrameLoop()
        // Each job is cancelled and its reference dropped, so a later clear does not cancel it
        // again.
        loadJob?.cancel(); loadJob = null
        reelJob?.cancel(); reelJob = null
        prefetchJob?.cancel(); prefetchJob = null
        activeView?.let {
            it.setCallback(null)
            it.detachPlayer()
        }
        activeView = null
    }

    // --- preloading ----------------------------------------------------------------------

    /**
     * Warms the neighbouring segments' media and the next reel; at the end of the reel also the
     * next reel's first unseen segment.
     */
    private fun schedulePrefetch() {
        // Only one prefetch runs at a time; showing a new segment replaces the old one.
        prefetchJob?.cancel()
        val user = vm.currentUser
        val index = vm.currentSegmentIndex
        val view = activeView
        // Sizes come from the laid-out media area; a width or height of 0 means no layout yet, and
        // prefetch is skipped.
        val size = view?.mediaContentSize()?.takeIf { it.first > 0 && it.second > 0 } ?: return
        // User, index and position are captured before launching, so a later selection does not
        // change what this job warms.
        val position = desiredPosition
        prefetchJob = scope.launch {
            // At index 0, getOrNull(-1) is null, so only the following segment is considered.
            user?.segments?.getOrNull(index - 1)?.let { prefetchMedia(it, size) }
            val nextSegment = user?.segments?.getOrNull(index + 1)
            if (nextSegment != null) {
                prefetchMedia(nextSegment, size)
                // Mid-reel, the next story's reel is loaded but its media is not fetched.
                warmNextReel(position)
            } else {
                val next = warmNextReel(position) ?: return@launch
                // On the last segment, for example index 2 of 3, the next reel's first unseen
                // segment is fetched instead; an out-of-range index yields null, which
                // prefetchMedia ignores.
                prefetchMedia(next.segments.getOrNull(next.firstUnseenSegment()), size)
            }
        }
    }

    /** Loads the next story's reel if needed; returns it, or null when there is none or loading fails. */
    private suspend fun warmNextReel(position: Int): UserStory? {
        val next = getUserAt(position + 1) ?: return null
        // An already loaded story is returned as listed, without calling loadReel.
        if (next.segmentsLoaded) return next
        return try {
            loadReel(next.author.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed load counts as no next story.
            null
        }
    }

    private fun prefetchMedia(segment: StorySegment?, size: Pair<Int, Int>) {
        // Only Ready content carries media; Lite or missing segments are skipped. Videos get both
        // a pool pre-warm and their poster image.
        when (val media = (segment?.content as? SegmentContent.Ready)?.media) {
            is StoryMedia.Image -> preloadImage(media.url, size.first, size.second)
            is StoryMedia.Video -> {
                playerPool.preWarm(media.url)
                media.posterUrl?.let { preloadImage(it, size.first, size.second) }
            }
            else -> Unit
        }
    }

    // --- playback effects (from the active VM) -------------------------------------------

    override fun applyPlayback(state: PlaybackState) {
        // Any other state stops the clock without touching the player.
        when (state) {
            PlaybackState.PLAYING -> {
                startFrameLoop()
                // Image segments have no player, so the frame loop alone advances them.
                if (currentIsVideo()) playerPool.play()
            }
            PlaybackState.PAUSED -> {
                stopFrameLoop()
                if (currentIsVideo()) playerPool.pause()
            }
            else -> stopFrameLoop()
        }
    }

    override fun showSegment(index: Int) {
        // Cancels a Lite load from the previous segment so it cannot draw over this one.
        loadJob?.cancel()
        val user = vm.currentUser ?: return
        val view = activeView ?: return
        val segment = user.segments.getOrNull(index) ?: return
        // Like state, view count, anonymous badge and the "…" button are set before content; the
        // button is shown only when the segment has a server id.
        view.setLiked(vm.isSegmentLiked(segment.id), animate = false)
        view.setViewCount(segment.viewCount)
        view.setAnonymousViewing(vm.isHideMyView() && !vm.isCurrentAuthor())
        view.setMoreVisible(segment.serverId != null)
        // Drops the previous segment's player before new content is shown.
        view.detachPlayer()
        when (val content = segment.content) {
            is SegmentContent.Ready -> view.showSegment(index, content, segment.createdAt)
            SegmentContent.Lite -> {
                val serverId = segment.serverId
                // A Lite segment without a server id cannot be fetched, so it is reported as an
                // error right away.
                if (serverId == null) {
                    vm.onSegmentError(index)
                } else {
                    vm.setLoading(true)
                    loadJob = scope.launch {
                        try {
                            val ready = loadSegment(user.author.id, serverId)
                            // Writes to the captured view; clearActive cancels loadJob when the
                            // page changes, so a stale load is not shown.
                            view.showSegment(index, ready, segment.createdAt)
                            vm.setLoading(false)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            vm.onSegmentError(index)
                        }
                    }
                }
            }
        }
        // Runs for every shown segment, even while a Lite load is still pending.
        schedulePrefetch()
    }

    override fun onPauseAdded() {
        if (currentIsVideo()) playerPool.pause()
    }

    // --- view callback → VM --------------------------------------------------------------

    override fun onTapPrevious() = vm.onTapPrevious()
    override fun onTapNext() = vm.onTapNext()
    override fun onHold(holding: Boolean) = vm.onHold(holding)
    override fun onCaptionExpanded(expanded: Boolean) = vm.onCaptionExpanded(expanded)
    override fun onCaptionLinkClicked(url: String) = onCaptionLink(url)
    override fun onAnonymousBadgeTap() = onAnonymousBadge()
    override fun onDismiss() = onClose()
    override fun onAuthorClick(authorId: String, isSelf: Boolean) = openAuthorProfile(authorId, isSelf)
    override fun onDismissDrag(fraction: Float) = onDismissDragProgress(fraction)
    override fun onSegmentBuffering(index: Int, buffering: Boolean) = vm.onSegmentBuffering(index, buffering)

    override fun onSegmentVideoEnded(index: Int) {
        if (index != vm.currentSegmentIndex) return // event for a segment that is no longer current
        // Passing the duration as both position and duration reports the video as finished, for
        // example 15000 of 15000 ms.
        activeView?.let { vm.onVideoProgress(it.videoDurationMs, it.videoDurationMs) }
    }

    override fun onSegmentError(index: Int) = vm.onSegmentError(index)
    override fun onReact() = Unit
    override fun onLikeToggle(liked: Boolean) {
        // Ignored when there is no current segment.
        val segmentId = vm.currentUser?.segments?.getOrNull(vm.currentSegmentIndex)?.id ?: return
        vm.toggleLike(segmentId, liked)
    }

    override fun onViewCountChanged(index: Int, viewCount: Long) {
        if (index == vm.currentSegmentIndex) activeView?.setViewCount(viewCount)
    }

    override fun onLikeReverted(segmentId: String, liked: Boolean) {
        val currentId = vm.currentUser?.segments?.getOrNull(vm.currentSegmentIndex)?.id
        // The view is only corrected if the reverted segment is still on screen; the failure
        // callback runs either way.
        if (currentId == segmentId) activeView?.setLiked(liked, animate = false)
        onLikeFailed()
    }

    override fun onDelete() = onDeleteRequested()
    override fun onUploadDelete() = onUploadDeleteRequested()

    override fun onSegmentsReplaced(user: UserStory) {
        activeView?.bind(user)
    }

    override fun onStoryEmptied() = onClose()
    override fun onDeleteFailed() = showDeleteError()
    override fun onPushNotifyFailed() = showPushMuteError()

    override fun onAnonymousViewingChanged() {
        activeView?.let { it.setAnonymousViewing(vm.isHideMyView() && !vm.isCurrentAuthor()) }
    }

    override fun onOverlay(overlay: OverlayState) = onOverlayRequest(overlay)

    /** Plays the reaction animation on the active segment. */
    fun playReaction(emoji: String) {
        activeView?.playReaction(emoji)
    }

    /** Fills [out] with the active view's "…" icon screen rect; false if there is no active view. */
    fun activeMoreIconScreenRect(out: Rect): Boolean {
        val view = activeView ?: return false
        view.moreIconScreenRect(out)
        return true
    }

    // --- frame clock ---------------------------------------------------------------------

    private fun startFrameLoop() {
        // Cancelling first ensures only one loop drives the ViewModel.
        frameJob?.cancel()
        frameJob = scope.launch {
            while (isActive) {
                // awaitFrame yields the frame time in nanoseconds; integer division turns
                // 16_666_667 ns into 16 ms.
                val frameMs = awaitFrame() / NANOS_PER_MS
                vm.onFrame(frameMs)
                val view = activeView
                // activeView is read again each frame, and video position is only reported while
                // the current segment is a video.
                if (view != null && currentIsVideo()) {
                    vm.onVideoProgress(view.videoPositionMs, view.videoDurationMs)
                }
            }
        }
    }

    private fun stopFrameLoop() {
        frameJob?.cancel()
        frameJob = null
    }

    private fun currentIsVideo(): Boolean =
        vm.currentUser?.segments?.getOrNull(vm.currentSegmentIndex)?.mediaType == SegmentMediaType.VIDEO

    /**
     * Null when the page's holder is not laid out or its view is not a StorySegmentItemView.
     */
    private fun viewAt(position: Int): StorySegmentItemView? =
        recyclerView.findViewHolderForAdapterPosition(position)?.itemView as? StorySegmentItemView

    private companion object {
        private const val NANOS_PER_MS = 1_000_000L
    }
}
