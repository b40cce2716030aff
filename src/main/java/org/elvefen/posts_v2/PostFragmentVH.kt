/*
 * Wires a paged feed of posts into a RecyclerView and drives video playback and a download banner
 * around it. onViewCreated puts a shimmer placeholder adapter in front of the paging adapter and
 * its load-state footer inside a ConcatAdapter. It also builds a PlaybackController from lambdas
 * that read the adapter and the center position. The load state listener hides the shimmer once a
 * refresh finishes with items, applies any pending scroll, and then starts initial playback.
 * onViewCreated must run before the other methods do anything, and onDestroyView detaches
 * everything and nulls every view reference.
 */
package org.elvefen.posts_v2

import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.RequestManager
import org.elvefen.content_base.playback.PlaybackController
import org.elvefen.content_base.view.ContentLikeLottieHelper
import org.elvefen.domain.model.ContentItem
import org.elvefen.download.models.ContentDownloadProgress
import org.elvefen.download.models.ContentDownloadStatus
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.posts_v2.adapter.PostLoadStateAdapter
import org.elvefen.posts_v2.adapter.PostShimmerAdapter
import org.elvefen.posts_v2.adapter.PostViewPagingAdapter
import org.elvefen.posts_v2.view.components.CenterPositionFinder
import org.elvefen.posts_v2.view.holders.PostItemViewHolder
import org.elvefen.posts_v2.view.interfaces.OnPostViewCallback
import org.elvefen.stories_v2.state.StoryRingStateProvider
import org.thoughtcrime.securesms.R

class PostFragmentVH(
    private val onPostViewCallback: OnPostViewCallback,
    private val playerPool: VideoPlayerPool,
    private val ringProvider: StoryRingStateProvider,
    private val scope: LifecycleCoroutineScope,
    private val onRefreshStateChanged: (Boolean) -> Unit = {},
) {
    companion object {
        /**
         * Passed to PlaybackController as its debounce interval.
         */
        private const val PLAY_DEBOUNCE_MS = 250L
        /**
         * How long the banner stays visible after a COMPLETED or FAILED status before
         * hideProgressRunnable hides it.
         */
        private const val PROGRESS_HIDE_DELAY_MS = 1_000L
    }

    private var adapter: PostViewPagingAdapter? = null
    private var list: RecyclerView? = null
    private var playbackController: PlaybackController? = null

    private var shimmerAdapter: PostShimmerAdapter? = null
    // Passed to the paging adapter and cleared in onDestroyView.
    private val mediaViewPool = RecyclerView.RecycledViewPool().apply {
        // Limits the number of cached media views per view type
        setMaxRecycledViews(1, 8)
        setMaxRecycledViews(2, 3)
    }
    private var likeAnimationHelper: ContentLikeLottieHelper? = null
    private var downloadProgressBackground: LinearLayout? = null
    private var downloadProgressTxt: TextView? = null
    private var downloadProgressCancel: TextView? = null
    // These colors are resolved in onViewCreated and stay 0 until then.
    @ColorInt private var colorDefault = 0
    @ColorInt private var colorSuccess = 0
    @ColorInt private var colorError = 0
    // Kept as a single instance so that updateDownloadProgress can cancel a pending hide with
    // removeCallbacks.
    private val hideProgressRunnable = Runnable { downloadProgressBackground?.visibility = View.GONE }

    // -1 means no pending scroll; the load state listener only acts on values above 0, so a start
    // position of 0 just leaves the list at the top.
    private var pendingScrollPosition = -1
    private var centerFinder: CenterPositionFinder? = null

    fun onViewCreated(view: View, requestManager: RequestManager) {
        val lottieOverlay = view.findViewById<LottieAnimationView>(R.id.lottie_overlay)
        likeAnimationHelper = ContentLikeLottieHelper(lottieOverlay)

        downloadProgressBackground = view.findViewById(R.id.progress_background)
        downloadProgressTxt = view.findViewById(R.id.progress_txt)
        downloadProgressCancel = view.findViewById(R.id.cancel_progress)
        downloadProgressCancel?.setOnClickListener { onPostViewCallback.onCancelDownloadPressed() }

        colorDefault = ContextCompat.getColor(view.context, R.color.signal_colorBackground)
        colorSuccess = ContextCompat.getColor(view.context, R.color.signal_colorPrimary)
        colorError   = ContextCompat.getColor(view.context, R.color.signal_alert_primary)

        adapter = PostViewPagingAdapter(
            onPostViewCallback,
            mediaViewPool,
            requestManager,
            playerPool,
            ringProvider,
        )
        shimmerAdapter = PostShimmerAdapter()

        val layoutManager = LinearLayoutManager(view.context).apply {
            initialPrefetchItemCount = 3
        }
        // Reads the item count lazily through the field, so the count becomes 0 once onDestroyView
        // nulls the adapter.
        centerFinder = CenterPositionFinder(layoutManager) { adapter?.itemCount ?: 0 }
        list = view.findViewById<RecyclerView?>(R.id.list)?.apply {
            this.layoutManager = layoutManager
            itemAnimator = null // disable item animations
        }

        // The controller lambdas capture this local, not the field, so they keep referring to this
        // adapter instance.
        val adapter = adapter ?: return
        playbackController = PlaybackController(
            playerPool,
            scope,
            { findCenterPosition() },
            { adapter.setSelected(it) },
            { adapter.getVideoUrlAt(it) },
            { target, loadStart, loadEnd ->
                onPostViewCallback.onPrefetchNeeded(target, loadStart, loadEnd)
            },
            { adapter.itemCount },
            { adapter.peek(it)?.post },
            PLAY_DEBOUNCE_MS,
            this::handleSelectionChanged,
        )

        // The shimmer adapter comes first so its placeholders sit above the posts; the footer's
        // retry re-requests the failed page.
        val concatAdapter = ConcatAdapter(shimmerAdapter!!, adapter.withLoadStateFooter(footer = PostLoadStateAdapter { adapter.retry() }))
        list?.adapter = concatAdapter
        list?.setItemViewCacheSize(4)
        list?.let { playbackController?.attachTo(it) }
        adapter.addLoadStateListener(loadStateListener)
    }

    // Set by refresh() and consumed once by the load state listener when that refresh finishes
    // with items.
    private var scrollToTopOnNextRefresh = false

    fun submitList(lifecycle: Lifecycle, data: PagingData<ContentItem>) {
        adapter?.submitData(lifecycle, data)
    }

    fun refresh() {
        scrollToTopOnNextRefresh = true
        adapter?.refresh()
    }

    fun resume() {
        playbackController?.resume()
    }

    fun pause() {
        playbackController?.pause()
    }

    // The controller is detached and the listener removed before release, so no callback reaches
    // the controller or the views being nulled below.
    fun onDestroyView() {
        list?.let { playbackController?.detachFrom(it) }
        adapter?.removeLoadStateListener(loadStateListener)
        playbackController?.release()
        playbackController = null
        mediaViewPool.clear()
        likeAnimationHelper?.release()
        adapter = null
        likeAnimationHelper = null
        list = null
        shimmerAdapter = null
        centerFinder = null
        downloadProgressBackground = null
        downloadProgressTxt = null
        downloadProgressCancel = null
    }

    fun recyclerView(): RecyclerView? = list

    fun setStartPosition(position: Int) {
        pendingScrollPosition = position
    }

    fun updateMute(muted: Boolean) {
        playbackController?.updateMute(muted)
    }

    fun playLikeAnimation(globalX: Float, globalY: Float, rotation: Float, mediaBounds: Rect) {
        likeAnimationHelper?.play(globalX, globalY, rotation, mediaBounds)
    }

    fun refreshStoryRings() {
        adapter?.refreshStoryRings()
    }

    // Returns an empty list before onViewCreated or after onDestroyView.
    fun getSnapshot(): List<ContentItem> = adapter?.snapshot()?.items ?: emptyList()

    // Falls back to NO_POSITION without a finder; a missing list is measured as height 0.
    fun findCenterPosition(): Int {
        return centerFinder?.find(list?.height ?: 0) ?: RecyclerView.NO_POSITION
    }

    // A null authorId clears the loading state on every attached holder, and only attached child
    // views are updated, not recycled holders.
    fun applyStoryLoading(authorId: String?) {
        val rv = list ?: return
        for (i in 0 until rv.childCount) {
            val vh = rv.getChildViewHolder(rv.getChildAt(i)) as? PostItemViewHolder ?: continue
            vh.setStoryLoading(authorId != null && vh.storyAuthorId() == authorId)
        }
    }

    private fun scrollToPosition(position: Int) {
        (list?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
    }

    // Refreshing is reported only when a reload runs while items are already shown; for example,
    // Loading with 20 items gives true, while the first load with 0 items gives false because the
    // shimmer covers it.
    private val loadStateListener: (CombinedLoadStates) -> Unit = { loadStates ->
        val refreshing = loadStates.refresh is LoadState.Loading && (adapter?.itemCount ?: 0) > 0
        onRefreshStateChanged(refreshing)

        if (loadStates.refresh is LoadState.NotLoading && (adapter?.itemCount ?: 0) > 0) {
            shimmerAdapter?.hide()
            // The flag is copied before it is cleared so that the posted block sees this refresh's
            // value even if the listener fires again first.
            val wasScrollToTop = scrollToTopOnNextRefresh
            scrollToTopOnNextRefresh = false

            // Posting defers the scroll and playback until after the current layout pass has taken
            // the new data.
            list?.post {
                if (wasScrollToTop) {
                    scrollToPosition(0)
                    // Waits for the scroll to be laid out, so the controller picks the center item
                    // at the new position rather than the old one.
                    list?.let { rv -> OneShotPreDrawListener.add(rv) { playbackController?.startInitialPlayback() } }
                } else if (pendingScrollPosition > 0) {
                    scrollToPosition(pendingScrollPosition)
                    // Cleared after use so that later refreshes do not jump back to the start
                    // position.
                    pendingScrollPosition = -1
                    list?.let { rv -> OneShotPreDrawListener.add(rv) { playbackController?.startInitialPlayback() } }
                } else {
                    playbackController?.startInitialPlayback()
                }
            }
        }
    }

    // Positions are checked against itemCount before peeking, so -1 or out-of-range values are
    // skipped; the invisible callback fires only when the item has a post.
    private fun handleSelectionChanged(prev: Int, now: Int) {
        val adapter = adapter ?: return
        val itemCount = adapter.itemCount
        if (prev in 0..<itemCount) {
            adapter.peek(prev)?.let {
                val post = it.post ?: return@let
                onPostViewCallback.onPostInvisible(post)
            }
        }
        if (now in 0..<itemCount) {
            adapter.peek(now)?.let { onPostViewCallback.onPostVisible(it, now) }
        }
    }

    fun updateDownloadProgress(progress: ContentDownloadProgress) {
        val bg = downloadProgressBackground ?: return
        val txt = downloadProgressTxt ?: return
        val cancel = downloadProgressCancel ?: return
        // A hide scheduled by an earlier COMPLETED or FAILED status is cancelled first. Otherwise
        // a new DOWNLOADING status that arrives within 1 000 ms would have its banner hidden
        // mid-download.
        bg.removeCallbacks(hideProgressRunnable)

        when (progress.status) {
            ContentDownloadStatus.DOWNLOADING, ContentDownloadStatus.PROCESSING -> {
                cancel.visibility = View.VISIBLE
                bg.visibility = View.VISIBLE
                bg.setBackgroundColor(colorDefault)
                // overallPercent is formatted into the saving string, and the cancel button stays
                // available while the download is in progress.
                txt.text = bg.context.getString(R.string.download_progress_saving, progress.overallPercent)
            }

            ContentDownloadStatus.COMPLETED -> {
                cancel.visibility = View.GONE
                bg.visibility = View.VISIBLE
                bg.setBackgroundColor(colorSuccess)
                txt.text = ContextCompat.getString(bg.context, R.string.SaveAttachmentTask_saved)
                bg.postDelayed(hideProgressRunnable, PROGRESS_HIDE_DELAY_MS)
            }

            // This status hides the banner at once and shows no message.
            ContentDownloadStatus.ALREADY_DOWNLOADED -> {
                bg.visibility = View.GONE
            }

            ContentDownloadStatus.FAILED -> {
                cancel.visibility = View.GONE
                bg.visibility = View.VISIBLE
                bg.setBackgroundColor(colorError)
                txt.text = ContextCompat.getString(bg.context, R.string.error)
                bg.postDelayed(hideProgressRunnable, PROGRESS_HIDE_DELAY_MS)
            }
        }
    }
}
