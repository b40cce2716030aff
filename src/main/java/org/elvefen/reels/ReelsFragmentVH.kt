/*
 * Drives a vertically snapping reel feed by placing a loading shimmer before a paging adapter in
 * one ConcatAdapter and handing position tracking and video playback to a PlaybackController.
 * onViewCreated has to run first: every view and adapter field starts null, and each public method
 * quietly does nothing while they are null, which they become again after onDestroyView. A single
 * load-state listener drives the shimmer, the background-refresh callback, a delayed retry after
 * errors, and the one-time start scroll and first playback. Download progress shows a banner that
 * hides itself shortly after success or failure.
 */
package org.elvefen.reels

import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.RequestManager
import org.elvefen.content_base.playback.PlaybackController
import org.elvefen.content_base.view.ContentLikeLottieHelper
import org.elvefen.domain.model.ContentItem
import org.elvefen.download.models.ContentDownloadProgress
import org.elvefen.download.models.ContentDownloadStatus
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.reels.adapter.ReelsLoadStateAdapter
import org.elvefen.reels.adapter.ReelsViewPagingAdapter
import org.elvefen.reels.view.holders.ReelsItemViewHolder
import org.elvefen.reels.view.interfaces.OnReelsViewCallback
import org.elvefen.stories_v2.state.StoryRingStateProvider
import org.thoughtcrime.securesms.R

/**
 * The constructor dependencies are kept across view recreation, while every view-bound field is
 * set in onViewCreated and cleared in onDestroyView; onRefreshStateChanged gets true only while a
 * refresh is loading and items are already shown.
 */
class ReelsFragmentVH(
    private val onReelsViewCallback: OnReelsViewCallback,
    private val playerPool: VideoPlayerPool,
    private val ringProvider: StoryRingStateProvider,
    private val scope: LifecycleCoroutineScope,
    private val onRefreshStateChanged: (Boolean) -> Unit = {},
) {

    private var list: RecyclerView? = null
    private var adapter: ReelsViewPagingAdapter? = null
    private var refreshShimmer: ReelsLoadStateAdapter? = null
    private var likeAnimationHelper: ContentLikeLottieHelper? = null
    private var downloadProgressBackground: LinearLayout? = null
    private var downloadProgressTxt: TextView? = null
    private var downloadProgressCancel: TextView? = null
    internal var playbackController: PlaybackController? = null

    // Created once per instance; findCurrentPosition asks it which child currently fills the
    // screen.
    private val snapHelper = PagerSnapHelper()
    // -1 means no requested start position; only values above 0 trigger a scroll, so a request for
    // 0 behaves like no request.
    private var pendingScrollPosition = -1
    // Never reset in onDestroyView, so the start scroll and first playback happen at most once for
    // this object.
    private var initialLoadHandled = false

    // Handed to the adapter so its holders reuse views from here; caps apply per view type, and
    // onDestroyView clears it.
    private val mediaViewPool = RecyclerView.RecycledViewPool().apply {
        setMaxRecycledViews(1, 8)
        setMaxRecycledViews(2, 3)
    }

    // Khi đã có items: ẩn shimmer, báo refresh ngầm qua onRefreshStateChanged
    private val loadStateListener: (CombinedLoadStates) -> Unit = { loadStates ->
        val refresh = loadStates.refresh
        val hasItems = (adapter?.itemCount ?: 0) > 0
        refreshShimmer?.loadState = (
            if (hasItems) LoadState.NotLoading(endOfPaginationReached = true) else refresh
        )
        onRefreshStateChanged(refresh is LoadState.Loading && hasItems)
        handleError(loadStates)
        handleInitialLoad(loadStates)
    }

    // Posted on the list by handleError and cancelled on destroy and once the initial load
    // succeeds.
    private val retryRunnable = Runnable {
        adapter?.retry()
    }

    // Posted on the banner after a completed or failed download; updateDownloadProgress cancels it
    // before every new update.
    private val hideProgressRunnable = Runnable {
        downloadProgressBackground?.visibility = View.GONE
    }

    // Resolved once in onViewCreated so progress updates skip resource lookups; they stay 0 until
    // then.
    private var colorDefault: Int = 0
    private var colorSuccess: Int = 0
    private var colorError: Int = 0

    fun onViewCreated(
        view: View,
        requestManager: RequestManager,
    ) {
        val lottieOverlay: LottieAnimationView = view.findViewById(R.id.lottie_overlay)
        likeAnimationHelper = ContentLikeLottieHelper(lottieOverlay)

        downloadProgressBackground = view.findViewById(R.id.progress_background)
        downloadProgressTxt = view.findViewById(R.id.progress_txt)
        downloadProgressCancel = view.findViewById(R.id.cancel_progress)
        downloadProgressCancel?.setOnClickListener {
            onReelsViewCallback.onCancelDownloadPressed()
        }

        colorDefault = ContextCompat.getColor(view.context, R.color.core_grey_90)
        colorSuccess = ContextCompat.getColor(view.context, R.color.signal_colorPrimary)
        colorError = ContextCompat.getColor(view.context, R.color.signal_alert_primary)

        // Positions used by this adapter exclude the shimmer row that sits before it in the
        // ConcatAdapter.
        val localAdapter = ReelsViewPagingAdapter(
            onReelsViewCallback = onReelsViewCallback,
            mediaViewPool = mediaViewPool,
            requestManager = requestManager,
            playerPool = playerPool,
            ringProvider = ringProvider,
        )
        // shimmer bắt đầu ở trạng thái Loading
        val shimmer = ReelsLoadStateAdapter(initialState = LoadState.Loading)
        // Stored before the list is wired so findCurrentPosition and the controller lambdas can
        // read them.
        adapter = localAdapter
        refreshShimmer = shimmer

        val lm = LinearLayoutManager(view.context)
        lm.initialPrefetchItemCount = 3

        list = view.findViewById<RecyclerView>(R.id.list)?.apply {
            layoutManager = lm
            // No item animator, so rebinding an item swaps its content without a change animation.
            itemAnimator = null
        }

        // Non-null copy captured by the controller lambdas below.
        val local = adapter ?: return

        // Every position the controller receives is a content position: findCurrentPosition
        // already subtracts the shimmer rows, and the other lambdas index the paging adapter
        // directly. A debounce of 0 reacts to each selection change at once.
        playbackController = PlaybackController(
            playerPool = playerPool,
            scope = scope,
            findPosition = { findCurrentPosition() },
            setAdapterSelected = { pos -> local.setSelected(pos) },
            getVideoUrlAt = { pos -> local.getVideoUrlAt(pos) },
            onPrefetchNeeded = { direction, currentPosition, totalCount ->
                onReelsViewCallback.onPrefetchNeeded(direction, currentPosition, totalCount)
            },
            getAdapterCount = { local.itemCount },
            peekAdapter = { pos -> local.peek(pos)?.post },
            debounceMs = 0L,
            onSelectionChanged = { oldPos, newPos ->
                handleSelectionChanged(oldPos, newPos)
            },
        )

        // shimmer ở vị trí 0, items từ 1+
        list?.apply {
            // The shimmer comes first, so every list position is offset by the shimmer's current
            // item count.
            adapter = ConcatAdapter(shimmer, local)
            setItemViewCacheSize(4)
            setHasFixedSize(true)
        }

        // Makes each fling stop on exactly one item, which findCurrentPosition relies on.
        snapHelper.attachToRecyclerView(list)
        playerPool.isMuted = false
        // playbackController was assigned just above, so the assertion holds here.
        list?.let { playbackController!!.attachTo(it) }

        // Registered last so the listener never fires before the controller and shimmer exist.
        local.addLoadStateListener(loadStateListener)
    }

    // Data submitted before onViewCreated or after onDestroyView is dropped because adapter is
    // null then.
    fun submitList(lifecycle: Lifecycle, data: PagingData<ContentItem>) {
        adapter?.submitData(lifecycle, data)
    }

    fun refresh() {
        adapter?.refresh()
    }

    fun resume() {
        playbackController?.resume()
    }

    fun pause() {
        playbackController?.pause()
    }

    // The retry callback is removed while list is still set; afterwards the list reference is gone
    // and a pending retry could not be cancelled.
    fun onDestroyView() {
        list?.removeCallbacks(retryRunnable)

        // Detached before release so the controller stops observing the list before its players
        // are let go.
        list?.let { playbackController?.detachFrom(it) }
        adapter?.removeLoadStateListener(loadStateListener)

        playbackController?.release()
        playbackController = null

        mediaViewPool.clear()

        likeAnimationHelper?.release()
        likeAnimationHelper = null

        refreshShimmer = null
        adapter = null
        downloadProgressBackground = null
        downloadProgressTxt = null
        downloadProgressCancel = null
        list = null
    }

    // Read only by the first successful load; a later call has no effect on this instance.
    fun setStartPosition(position: Int) {
        pendingScrollPosition = position
    }

    fun playLikeAnimation(globalX: Float, globalY: Float, rotation: Float, mediaBounds: Rect) {
        likeAnimationHelper?.play(globalX, globalY, rotation, mediaBounds)
    }

    fun refreshStoryRings() {
        adapter?.refreshStoryRings()
    }

    // Loaded items only, without placeholders; empty when no adapter is attached.
    fun getSnapshot(): List<ContentItem> {
        return adapter?.snapshot()?.items ?: emptyList()
    }

    // Example: with one shimmer row showing, a snapped view at list position 3 maps to content 2;
    // if the snapped view is the shimmer itself, contentPosition is -1 and the method returns -1.
    fun findCurrentPosition(): Int {
        val lm = list?.layoutManager ?: return -1
        val snapHelper = this.snapHelper
        val localAdapter = this.adapter ?: return -1
        val view = snapHelper.findSnapView(lm) ?: return -1
        val pos = lm.getPosition(view)
        // Trừ shimmer position
        val shimmerCount = refreshShimmer?.itemCount ?: 0
        val contentPosition = pos - shimmerCount
        return if (contentPosition in 0 until localAdapter.itemCount) contentPosition else -1
    }

    // Only attached children are updated, and a null authorId clears the loading flag on all of
    // them.
    fun applyStoryLoading(authorId: String?) {
        val rv = list ?: return
        for (i in 0 until rv.childCount) {
            val vh = rv.getChildViewHolder(rv.getChildAt(i)) as? ReelsItemViewHolder ?: continue
            vh.setStoryLoading(authorId != null && vh.storyAuthorId() == authorId)
        }
    }

    // Any failed refresh, prepend or append schedules one retry; removing first keeps a single
    // pending retry, so repeated error states push it back to a full RETRY_DELAY_MS.
    private fun handleError(loadStates: CombinedLoadStates) {
        if (loadStates.refresh is LoadState.Error ||
            loadStates.prepend is LoadState.Error ||
            loadStates.append is LoadState.Error
        ) {
            list?.removeCallbacks(retryRunnable)
            list?.postDelayed(retryRunnable, RETRY_DELAY_MS)
        }
    }

    // Proceeds only once: the refresh has finished and at least one item is present, so an empty
    // or still-loading first result is skipped.
    private fun handleInitialLoad(loadStates: CombinedLoadStates) {
        if (initialLoadHandled) return
        if (loadStates.refresh !is LoadState.NotLoading) return
        if ((adapter?.itemCount ?: 0) == 0) return
        initialLoadHandled = true
        list?.removeCallbacks(retryRunnable)
        // Posted so the scroll and playback run after the current layout pass has applied the new
        // items.
        list?.post {
            if (pendingScrollPosition > 0) {
                scrollToPosition(pendingScrollPosition)
                pendingScrollPosition = -1
                // startInitialPlayback sau VH layout
                list?.let {
                    // Playback waits for the next pre-draw so the holders at the scrolled position
                    // are laid out before the controller picks its item.
                    OneShotPreDrawListener.add(it) {
                        playbackController?.startInitialPlayback()
                    }
                }
            } else {
                playbackController?.startInitialPlayback()
            }
        }
    }

    private fun scrollToPosition(position: Int) {
        (list?.layoutManager as? LinearLayoutManager)?.scrollToPosition(position)
    }

    // Positions outside the loaded range, such as -1 from findCurrentPosition, send no callback;
    // the leaving item reports only its post, the arriving one reports the whole item with its
    // index.
    private fun handleSelectionChanged(old: Int, new: Int) {
        val localAdapter = adapter ?: return
        val itemCount = localAdapter.itemCount
        if (old in 0 until itemCount) {
            localAdapter.peek(old)?.post?.let {
                onReelsViewCallback.onPostInvisible(it)
            }
        }
        if (new in 0 until itemCount) {
            localAdapter.peek(new)?.let {
                onReelsViewCallback.onPostVisible(it, new)
            }
        }
    }

    // Returns while the banner views are missing; cancelling the hide first stops a timer from an
    // earlier completion from hiding the banner of a newer download.
    fun updateDownloadProgress(progress: ContentDownloadProgress) {
        val background = downloadProgressBackground ?: return
        val txt = downloadProgressTxt ?: return
        val cancel = downloadProgressCancel ?: return
        background.removeCallbacks(hideProgressRunnable)
        // Dùng colors cached
        when (progress.status) {
            ContentDownloadStatus.DOWNLOADING, ContentDownloadStatus.PROCESSING -> {
                cancel.visibility = View.VISIBLE
                background.visibility = View.VISIBLE
                background.setBackgroundColor(colorDefault)
                txt.text =
                    background.context.getString(R.string.download_progress_saving, progress.overallPercent)
            }

            ContentDownloadStatus.COMPLETED -> {
                cancel.visibility = View.GONE
                background.visibility = View.VISIBLE
                background.setBackgroundColor(colorSuccess)
                txt.text =
                    ContextCompat.getString(background.context, R.string.SaveAttachmentTask_saved)
                background.postDelayed(hideProgressRunnable, PROGRESS_HIDE_DELAY_MS)
            }

            // Hidden right away with no message and no hide timer.
            ContentDownloadStatus.ALREADY_DOWNLOADED -> {
                background.visibility = View.GONE
            }

            ContentDownloadStatus.FAILED -> {
                cancel.visibility = View.GONE
                background.visibility = View.VISIBLE
                background.setBackgroundColor(colorError)
                txt.text = ContextCompat.getString(background.context, R.string.error)
                background.postDelayed(hideProgressRunnable, PROGRESS_HIDE_DELAY_MS)
            }
        }
    }

    companion object {
        /**
         * Both delays are in milliseconds, passed to postDelayed.
         */
        private const val RETRY_DELAY_MS = 3000L
        private const val PROGRESS_HIDE_DELAY_MS = 1000L
    }
}
