package org.elvefen.stories_v2.tray

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.RequestManager

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.elvefen.domain.stories.model.UserStory
import org.elvefen.stories_v2.StoryLaunchSource
import org.elvefen.stories_v2.analytics.StoriesAnalytics
import org.elvefen.stories_v2.analytics.StoryAnalyticsEvent
import org.elvefen.stories_v2.state.StorySeenStore
import org.elvefen.stories_v2.state.sortedBySeen
import org.elvefen.stories_v2.transition.StoryTransitionBus
import org.elvefen.stories_v2.upload.StoryUploadFiles
import org.elvefen.stories_v2.upload.StoryUploadState
import org.elvefen.stories_v2.upload.StoryUploadStatus
import org.elvefen.stories_v2.upload.StoryUploadStore
import org.thoughtcrime.securesms.R

/**
 * Owns the stories tray strip and its state: tray loading, the self ring
 * with upload progress, seen ordering, click-to-load, the long-press ring
 * menu and publish-placeholder reconciliation. Navigation and domain calls
 * are supplied as constructor callbacks.
 */
class StoriesStripHost(
    private val root: ConstraintLayout,
    private val scope: CoroutineScope,
    requestManager: RequestManager,
    private val seenStore: StorySeenStore,
    private val loadTray: suspend (refresh: Boolean) -> List<UserStory>,
    private val loadReel: suspend (authorId: String) -> UserStory,
    private val uploadStore: StoryUploadStore,
    private val onOpenStory: (StoryLaunchSource) -> Unit,
    private val onAddStory: () -> Unit,
    private val myStory: suspend (refresh: Boolean) -> UserStory?,
    private val hideAuthor: suspend (authorId: String) -> Boolean,
    private val onOpenProfile: (authorId: String) -> Unit,
    private val onSendMessage: (chatUuid: String) -> Unit,
    private val onEnableStealth: () -> Boolean,
    private val isPremium: Boolean,
    private val analytics: StoriesAnalytics,
) {
    private val context: Context = root.context
    private val toolbarHeightPx =
        context.resources.getDimension(R.dimen.signal_m3_toolbar_height)

    internal val strip: StoryTrayView =
        StoryTrayView(context).apply {
            id = View.generateViewId()
            setRequestManager(requestManager)
            // Status bar inset is applied later by the window insets listener.
            setInsets(0f, toolbarHeightPx)
            // Stays hidden until applyVisibility finds the destination enabled and content
            // present.
            visibility = View.GONE
        }

    private var lastUsers: List<UserStory> = emptyList()
    private var displayUsers: List<UserStory> = emptyList()
    internal var orderDirty = true
    internal var lastUploads: List<StoryUploadState> = emptyList()
    internal val publishedTokens = mutableSetOf<String>()

    private var selfStory: UserStory? = null
    private var selfAvatarUrl: String? = null
    private var trayLoaded = false
    internal var traySortDirty = false

    private var currentLoadJob: Job? = null
    private var loadingAuthorId: String? = null
    private var ringMenu: StoryRingContextPopup? = null

    /** Settings-for-destination gate; actual visibility adds "has content". */
    private var showForDestination = false
    private var hasContent = false

    private var scrollSource: RecyclerView? = null
    private var savedPaddingTop = 0
    private var bannerColumn: View? = null
    private var bannerHeight = 0

    private val bannerLayoutListener =
        View.OnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            val newHeight = bottom - top
            // Only a real height change alters the reserve, so a relayout at the same height does
            // not set the padding again.
            if (newHeight != bannerHeight) {
                bannerHeight = newHeight
                applyReserve()
            }
        }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            // Drives the strip + banner transform.
            applyFold()
        }
        override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                snapToScroll()
            } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // User takes over — don't fight them with our smoothScroll.
                snapAnim?.cancel()
            }
        }
    }
    private var snapAnim: ValueAnimator? = null
    private var snapX = 0f

    fun attach() {
        strip.onRingTap = { index -> openStory(index) }
        strip.onAddTap = { onAddStory() }
        strip.onRingLongPress = { index -> onRingLongPress(index) }
        strip.onExpand = { expand() }

        // Central gesture routing: pull reveals tray rows / pushes list
        // content directly; onUp settles to the snap threshold.
        strip.onListScroll = { delta -> scrollSource?.scrollBy(0, delta.toInt()) }
        strip.onListFling = { velocityY ->
            scrollSource?.fling(0, -velocityY.toInt())
        }
        strip.onVerticalSettle = { snapToScroll() }

        // Pinned to the parent's top, start and end; width fills between them.
        val lp = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        }
        root.addView(strip, lp)
        ViewCompat.setOnApplyWindowInsetsListener(strip) { _, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // The insets are passed on to the children unchanged.
            strip.setInsets(top.toFloat(), toolbarHeightPx)
            insets
        }

        scope.launch {
            // trayLoaded is set even when the load fails, so the spinner stops and refresh() is
            // allowed.
            lastUsers = runCatching { loadTray(true) }.getOrElse { emptyList() }
            trayLoaded = true
            orderDirty = true
            rebuild()
        }
        scope.launch {
            uploadStore.uploads.collect { states ->
                // Upload snapshots drive the ring placeholder; completion is
                // handled only via Published + reconciliation below.
                val prev = lastUploads
                lastUploads = states

                // Decide whether the self ring's structure could have changed:
                // token set, or a status *phase* transition (progress-only
                // changes keep the current rings).
                val structureChanged = uploadStructureChanged(prev, states)

                // Only a *new* Published triggers a self-story refresh; progress
                // ticks and already-seen publishes must not.
                val newPublished = states.filter {
                    // add() returns true only the first time a token is seen, so this filter both
                    // detects new publishes and marks them; later snapshots of the same Published
                    // state are dropped.
                    it.status is StoryUploadStatus.Published &&
                        publishedTokens.add(it.clientToken)
                }
                // Progress-only snapshots update the self ring in place and leave the rest of the
                // strip untouched.
                if (structureChanged) rebuild() else strip.updateSelf(selfRing())

                if (newPublished.isNotEmpty()) {
                    // Runs after the rebuild so the placeholder stays visible until the server's
                    // story is fetched.
                    refreshSelfStory()
                }
            }
        }
        scope.launch {
            seenStore.version.collect {
                // A segment was seen → the next refresh re-sorts the tray;
                // the initial version 0 doesn't force that.
                if (it > 0) traySortDirty = true
                // Rebuilds on every version, including 0; only the forced tray reload waits for a
                // real seen event.
                orderDirty = true; rebuild()
            }
        }
        scope.launch {
            selfStory = runCatching { myStory(false) }.getOrNull()
            rebuild()
        }
        // Hide the ring the open viewer flew out of, and republish its
        // on-screen rect so the viewer animates to where the ring is now.
        scope.launch {
            StoryTransitionBus.hiddenRingAuthorId.collect {
                strip.setHiddenRing(it)
                publishRingRect()
            }
        }
        // Reconcile upload placeholders once the viewer closes.
        scope.launch {
            StoryTransitionBus.viewerActive.collect { active ->
                if (active) return@collect
                reconcileUploads()
            }
        }
        // One-time orphan sweep: delete local upload files that no known
        // upload state references. Runs off the main thread.
        scope.launch(Dispatchers.IO) {
            // The keep-set is built from lastUploads as it stands when this coroutine starts.
            StoryUploadFiles.sweepOrphansOnce(
                context.applicationContext,
                lastUploads.mapNotNull { it.localUri }.toSet(),
            )
        }
    }

    /**
     * Re-fetch the tray and self-story. The tray load is forced when
     * [isRefresh] is set or a re-sort is pending after stories were seen;
     * [isRefresh] is also passed on to the self-story load.
     */
    fun refresh(isRefresh: Boolean = false) {
        // Ignored until the first tray load has finished, success or failure.
        if (!trayLoaded) return
        val force = isRefresh || traySortDirty
        // Cleared before the launch, so a seen event that comes in during the load sets it again
        // for the next refresh.
        traySortDirty = false
        scope.launch {
            // A failed refresh keeps the tray already shown. The first load in attach falls back
            // to an empty list instead.
            lastUsers = runCatching { loadTray(force) }.getOrElse { lastUsers }
            selfStory = runCatching { myStory(isRefresh) }.getOrNull()
            orderDirty = true
            rebuild()
            // Release any placeholder the server now confirms.
            reconcileUploads()
        }
    }

    /** Settings-driven visibility; real visibility also needs content. */
    fun setVisible(visible: Boolean) {
        showForDestination = visible
        // Hiding the strip gives the list back its own top padding.
        if (!visible) unbindScrollSource()
        applyVisibility()
    }

    /** Centrally-driven pull offset of the strip. */
    fun setPullOffset(px: Float) { strip.translationY = px }

    /** Update the "Your Story" self-ring avatar after the profile loads. */
    fun setSelfAvatar(url: String?) {
        // The same URL does not trigger a rebuild.
        if (selfAvatarUrl == url) return
        selfAvatarUrl = url
        rebuild()
    }

    private fun applyVisibility() {
        val show = showForDestination && hasContent
        strip.visibility = if (show) View.VISIBLE else View.GONE
        if (show) updateCollapseFromScroll()
    }

    // === List-driven bidirectional collapse ===
    //
    // The list reserves room for the strip row (and banner) as top padding;
    // scrolling the list folds the strip away.
    fun bindScrollSource(recyclerView: RecyclerView) {
        // Re-binding the same list must return early: its paddingTop already includes the reserve,
        // and saving it again would stack the strip row on every bind.
        if (scrollSource === recyclerView) return
        unbindScrollSource()
        scrollSource = recyclerView
        // Saved so unbindScrollSource can restore the list's own padding without the strip and
        // banner reserve.
        savedPaddingTop = recyclerView.paddingTop
        recyclerView.clipToPadding = false
        applyReserve()
        recyclerView.addOnScrollListener(scrollListener)
        // Posted so the first row has a layout position before the fold is read.
        recyclerView.post { updateCollapseFromScroll() }
    }

    // List content reserve = the list's own top padding + strip row + banner.
    private fun applyReserve() {
        val sv = scrollSource ?: return
        sv.setPadding(
            sv.paddingLeft,
            savedPaddingTop + strip.rowHeight().toInt() + bannerHeight,
            sv.paddingRight, sv.paddingBottom)
    }

    /** Banner column that folds away together with the rings. */
    fun setBannerColumn(view: View?) {
        if (bannerColumn === view) return
        bannerColumn?.removeOnLayoutChangeListener(bannerLayoutListener)
        // The old banner no longer folds, so its offset is reset.
        bannerColumn?.translationY = 0f
        bannerColumn = view
        // Without a banner, the reserve is only the list padding plus the strip row.
        if (view == null) { bannerHeight = 0; applyReserve(); return }

        view.addOnLayoutChangeListener(bannerLayoutListener)
        // View already laid out → set the height directly; the layout
        // listener only fires on *changes*, so without this the first
        // reserve applies without the banner term (list top clipped).
        if (bannerHeight != view.height) {
            bannerHeight = view.height
            applyReserve()
        }
        applyFold()
    }

    /** Tap-to-expand: scroll content to top → full height, swipeable. */
    fun expand() { scrollSource?.smoothScrollToPosition(0) }

    fun detach() {
        snapAnim?.cancel(); snapAnim = null
        ringMenu?.dismiss(); ringMenu = null
        bannerColumn?.removeOnLayoutChangeListener(bannerLayoutListener)
        bannerColumn = null
        unbindScrollSource()
    }

    private fun unbindScrollSource() {
        scrollSource?.let {
            it.removeOnScrollListener(scrollListener)
            it.setPadding(
                it.paddingLeft, savedPaddingTop, it.paddingRight, it.paddingBottom)
        }
        scrollSource = null
    }

    // The strip collapses with the FIRST ROW's geometry: that row's top edge
    // starts down at `paddingTop` and rides up as the list scrolls. No first
    // row visible → fully folded when scrolled, else unfolded.
    private fun foldProgress(): Float {
        val sv = scrollSource ?: return 0f
        val distance = strip.rowHeight()
        if (distance <= 0f) return 0f
        val first = sv.layoutManager?.findViewByPosition(0)
        return if (first != null) {
            ((sv.paddingTop - first.y) / distance).coerceIn(0f, 1f)
        } else if (sv.computeVerticalScrollOffset() > 0) 1f else 0f
    }

    private fun applyFold() {
        val p = foldProgress()
        // While a snap animates, the rings follow the animated value instead
        // of the raw scroll position.
        strip.setCollapse(p, if (snapAnim != null) snapX else p)
        // The banner moves out together with the rings.
        bannerColumn?.translationY = strip.rowHeight() * (1f - p)
    }

    private fun updateCollapseFromScroll() { applyFold() }

    // Finger released mid-fold → settle to fully open or fully folded via
    // smoothScroll, with an overshooting animation driving the rings.
    private fun snapToScroll() {
        // Also returns when the smoothScroll below ends and reports IDLE while the 420 ms
        // animation still runs, so a settle cannot restart itself.
        if (snapAnim != null) return
        val sv = scrollSource ?: return
        val rh = strip.rowHeight()
        if (rh <= 0f) return
        // With the first row gone, the list is past the fold and there is nothing to settle.
        val first = sv.layoutManager?.findViewByPosition(0) ?: return
        val scrolled = sv.paddingTop - first.y
        // Already settled within a couple of px → nothing to do.
        if (scrolled <= 2f || scrolled >= rh - 2) return
        val p = (scrolled / rh).coerceIn(0f, 1f)
        // Example: row 200, scrolled 50 gives p 0.25, below 0.3, so it opens and scrolls by -50.
        // Scrolled 80 gives p 0.4, so it folds and scrolls by 120.
        val to = if (p < SNAP_THRESHOLD) 0f else 1f
        haptic()
        sv.smoothScrollBy(0, (rh * to - scrolled).toInt())
        val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = SNAP_MS
            interpolator = snapOvershoot
            addUpdateListener {
                val t = it.animatedValue as Float
                // The rings go from the release position p to the target; the overshooting
                // interpolator lets snapX pass the target briefly before it settles.
                snapX = p + (to - p) * t
                applyFold()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Cleared before applyFold so the final frame uses the real scroll progress,
                    // not snapX.
                    snapAnim = null
                    applyFold()
                }
            })
        }
        anim.start()
        snapAnim = anim
    }

    private fun haptic() {
        strip.performHapticFeedback(
            HapticFeedbackConstants.KEYBOARD_TAP,
            HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING)
    }

    // === Strip ===

    private fun hasActiveUpload(): Boolean =
        lastUploads.any { it.localUri != null && it.status !is StoryUploadStatus.Published }

    private fun openStory(index: Int) {
        if (index != 0) {
            openUser(index)
            return
        }
        // Self ring — not guarded by loadingAuthorId (that only tracks peers).
        cancelPendingLoad()
        // A ring with an upload in flight but no server story still opens the viewer rather than
        // the composer.
        if (selfStory == null && !hasActiveUpload()) {
            // No story → create one.
            onAddStory()
        } else {
            onOpenStory(selfSource())
        }
    }

    private fun cancelPendingLoad() {
        currentLoadJob?.cancel()
        currentLoadJob = null
        loadingAuthorId?.let { strip.setRingLoading(it, false) }
        loadingAuthorId = null
    }

    // === Ring long-press menu ===
    //
    // Open profile, send message (when the author has a chat), view
    // anonymously and hide the author from the tray.
    private fun onRingLongPress(index: Int) {
        // Index 0 is the self ring, so peers are shifted by one; a long press on the self ring
        // finds no user and shows no menu.
        val u = displayUsers.getOrNull(index - 1) ?: return
        val author = u.author
        val anchor = ringScreenRect(index) ?: return
        val snapshot = strip.ringSnapshot(index) ?: return

        val items = buildList {
            add(
                StoryRingMenuItem(
                    icon = R.drawable.ic_profile_circle_outline_24,
                    label = context.getString(R.string.open_profile),
                ) {
                    trackRingAction("open_profile")
                    onOpenProfile(author.id)
                },
            )
            author.chatUuid?.takeIf { it.isNotBlank() }?.let { uuid ->
                add(
                    StoryRingMenuItem(
                        icon = R.drawable.ic_chat_message_24,
                        label = context.getString(R.string.send_message),
                    ) {
                        trackRingAction("send_message")
                        onSendMessage(uuid)
                    },
                )
            }
            add(
                StoryRingMenuItem(
                    icon = R.drawable.ic_eye,
                    // "Reading a user's stories without them knowing" —
                    // (re)open the viewer for this author under Stealth.
                    label = context.getString(R.string.story_anonymous_toggle),
                    locked = !isPremium,
                ) {
                    trackRingAction("hide_view", locked = !isPremium)
                    // Reopen only if Stealth actually got enabled.
                    if (onEnableStealth()) openUser(index)
                },
            )
            add(
                StoryRingMenuItem(
                    icon = R.drawable.ic_hide_target,
                    label = context.getString(R.string.story_hide),
                ) {
                    trackRingAction("hide_author")
                    hide(author.id)
                },
            )
        }
        // Only one ring menu is shown at a time.
        ringMenu?.dismiss()
        ringMenu = StoryRingContextPopup(strip).also {
            it.show(snapshot, anchor, author.name, items) {
                analytics.send(
                    StoryAnalyticsEvent.MENU_OPEN,
                    "entry_point" to "ring_menu",
                    "is_own_story" to false,
                    "save_visible" to false,
                    "anonymous_visible" to true,
                    "notify_visible" to false,
                    "anonymous_locked" to !isPremium,
                )
            }
        }
    }

    private fun trackRingAction(action: String, locked: Boolean? = null) {
        analytics.send(
            StoryAnalyticsEvent.MENU_CLICK,
            "entry_point" to "ring_menu",
            "action" to action,
            "is_own_story" to false,
            "locked" to locked,
        )
    }

    // Optimistic: drop the ring after the menu closes, revert on failure.
    private fun hide(authorId: String) {
        scope.launch {
            // Let the menu finish closing before the ring goes away.
            delay(RING_EXIT_DELAY_MS)
            // The author may already be gone (e.g. a refresh landed meanwhile).
            if (lastUsers.none { it.author.id == authorId }) return@launch
            // Snapshot for the optimistic removal; a failed or throwing hideAuthor puts this whole
            // list back.
            val previous = lastUsers
            lastUsers = lastUsers.filter { it.author.id != authorId }
            orderDirty = true
            rebuild()
            val ok = try {
                hideAuthor(authorId)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope stops the coroutine and is
                // not treated as a failed hide, which would restore the ring.
                throw e
            } catch (e: Exception) {
                false
            }
            if (!ok) {
                lastUsers = previous
                orderDirty = true
                rebuild()
                Toast.makeText(
                    context, R.string.StoriesStrip_couldnt_hide_story, Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun ringScreenRect(index: Int): Rect? {
        val local = strip.ringBounds(index) ?: return null
        val loc = IntArray(2)
        strip.getLocationOnScreen(loc)
        return Rect(
            loc[0] + local.left, loc[1] + local.top,
            loc[0] + local.right, loc[1] + local.bottom,
        )
    }

    private fun selfSource(): StoryLaunchSource.FromSelf {
        // The ring has no bounds yet, so the launch carries only the avatar placeholder and no
        // on-screen rect.
        val local = strip.ringBounds(0) ?: return StoryLaunchSource.FromSelf(
            avatarUrl = selfAvatarUrl,
            authorId = SELF_RING_ID,
        )
        val loc = IntArray(2)
        strip.getLocationOnScreen(loc)
        return StoryLaunchSource.FromSelf(
            heroLeft = loc[0] + local.left,
            heroTop = loc[1] + local.top,
            heroRight = loc[0] + local.right,
            heroBottom = loc[1] + local.bottom,
            avatarUrl = selfAvatarUrl,
            authorId = SELF_RING_ID,
            trayStride = strip.ringStride(),
            anchorToTray = true,
        )
    }

    private fun openUser(index: Int) {
        val u = displayUsers.getOrNull(index - 1) ?: return
        val userIdx = index - 1
        val authorId = u.author.id
        // A second tap on the ring that is already loading is ignored. A tap on another ring
        // cancels the earlier load.
        if (loadingAuthorId == authorId) return
        cancelPendingLoad()
        loadingAuthorId = authorId
        currentLoadJob = scope.launch {
            // A child of the load job, so cancelling the load also cancels the spinner. A reel
            // that loads within 50 ms never shows it.
            val spinnerJob = launch {
                delay(LOADING_SPINNER_DELAY_MS)
                strip.setRingLoading(authorId, true)
            }
            try {
                loadReel(authorId)
                // Opens only if this load is still the current one; cancelPendingLoad or a newer
                // tap clears or replaces loadingAuthorId.
                if (loadingAuthorId == authorId) {
                    onOpenStory(traySource(index, userIdx, authorId, u.author.avatarUrl))
                }
            } catch (e: CancellationException) {
                // Back-press / re-entry cancel must propagate.
                throw e
            } catch (e: Exception) {
                Toast.makeText(context, R.string.StoriesStrip_couldnt_load_story, Toast.LENGTH_SHORT).show()
            } finally {
                spinnerJob.cancel()
                // Runs on success, failure and cancel, so a ring never keeps spinning.
                strip.setRingLoading(authorId, false)
                // Release the guard unless another load already replaced it.
                if (loadingAuthorId == authorId) loadingAuthorId = null
            }
        }
    }

    private fun traySource(
        index: Int,
        userIdx: Int,
        authorId: String,
        avatarUrl: String?,
    ): StoryLaunchSource {
        // Same fallback as the self ring: no bounds means no rect to animate from.
        val local = strip.ringBounds(index) ?: return StoryLaunchSource.FromTray(
            userIndex = userIdx, avatarUrl = avatarUrl, authorId = authorId,
        )
        val loc = IntArray(2)
        strip.getLocationOnScreen(loc)
        return StoryLaunchSource.FromTray(
            userIndex = userIdx,
            heroLeft = loc[0] + local.left,
            heroTop = loc[1] + local.top,
            heroRight = loc[0] + local.right,
            heroBottom = loc[1] + local.bottom,
            avatarUrl = avatarUrl,
            authorId = authorId,
            trayStride = strip.ringStride(),
        )
    }

    /**
     * Pull the server-confirmed self story. Called after a new publish lands,
     * so the server's story replaces the optimistic placeholder, then
     * reconciles the uploads against it.
     */
    internal fun refreshSelfStory() {
        scope.launch {
            selfStory = runCatching { myStory(true) }.getOrNull()
            rebuild()
            reconcileUploads()
        }
    }

    /**
     * Release confirmed-published placeholders using the server's self-story.
     * A `Published` status only means the upload finished; the placeholder is
     * dropped only once the server-confirmed self story CONTAINS that segment.
     * Skipped while the viewer is open.
     */
    internal fun reconcileUploads() {
        // Placeholders stay while the viewer is open; the viewerActive collector calls this again
        // when it closes.
        if (StoryTransitionBus.viewerActive.value) return
        val ownStory = selfStory ?: return
        // If the self story has no segment list, nothing can be confirmed yet and every
        // placeholder is kept.
        val serverIds = ownStory.segments?.mapTo(HashSet()) { it.id } ?: return
        for (state in lastUploads) {
            val published = state.status as? StoryUploadStatus.Published ?: continue
            if (published.segmentId !in serverIds) continue // not visible yet — keep it
            uploadStore.remove(state.clientToken)
            // The file fed the finished publish; nothing reads it again.
            state.localUri?.let { runCatching { File(it).delete() } }
            // Forgetting the token once its placeholder is removed keeps publishedTokens limited
            // to uploads still held in the store.
            publishedTokens.remove(state.clientToken)
        }
    }

    /**
     * Whether two upload snapshots must trigger a full [rebuild]: token set or
     * any status *phase* change. Progress-only changes just update the self
     * ring.
     */
    internal fun uploadStructureChanged(
        prev: List<StoryUploadState>,
        next: List<StoryUploadState>,
    ): Boolean {
        // Compared by index, so the same tokens in another order also count as a structural
        // change.
        if (prev.size != next.size) return true
        for (i in next.indices) {
            if (prev[i].clientToken != next[i].clientToken) return true // add/remove
            // Coarse phase mismatch → rebuild. Progress/label ticks → swift update.
            if (uploadPhaseKey(prev[i].status) != uploadPhaseKey(next[i].status)) return true
        }
        return false
    }

    /**
     * Progress and labels inside a phase map to the same key, so they never cause a rebuild.
     */
    private fun uploadPhaseKey(s: StoryUploadStatus): Int = when (s) {
        is StoryUploadStatus.Uploading -> 0
        StoryUploadStatus.Publishing -> 1
        StoryUploadStatus.Processing -> 2
        is StoryUploadStatus.Published -> 3
        is StoryUploadStatus.Failed -> 4
    }

    // The self ring reflects the most recent upload that is not Published yet.
    internal fun selfRing(): StoryRing {
        // The last entry in the list is taken as the most recent upload. Failed uploads still
        // count here, so the ring shows the failure.
        val active = lastUploads.lastOrNull {
            it.status !is StoryUploadStatus.Published
        }
        val hasStory = selfStory != null
        return StoryRing(
            SELF_RING_ID,
            uploadLabel(active) ?: context.getString(R.string.story_my_story),
            selfAvatarUrl,
            hasStory,
            hasStory || active != null,
            true,
            active?.ringProgress,
            active?.ringIndeterminate ?: false,
            active?.status is StoryUploadStatus.Failed,
        )
    }

    internal fun rebuild() {
        if (orderDirty) {
            displayUsers = lastUsers.sortedBySeen(seenStore)
            orderDirty = false
        }
        val rings = mutableListOf(selfRing()).apply {
            addAll(displayUsers.map { it.toRing() })
        }
        // Rings keep feeding even while the strip is hidden; only rendering
        // is gated by the destination toggle.
        hasContent = rings.isNotEmpty()
        strip.submit(rings)
        // Spinner until the first tray fetch settles.
        strip.setLoading(!trayLoaded)
        applyVisibility()
        // Rings may have moved (hide/reorder) — keep the viewer's hand-off
        // rect pointing at the current ring.
        publishRingRect()
    }

    /**
     * Publish the on-screen rect of the ring currently hidden for the open
     * viewer into [StoryTransitionBus.currentRingRect], so a dismiss flies back
     * to where the ring is now.
     */
    internal fun publishRingRect() {
        val id = StoryTransitionBus.hiddenRingAuthorId.value
        val bounds = id?.let { strip.ringBoundsForAuthor(it) }
        // No ring hidden, or that author is no longer in the strip, so any stale hand-off rect is
        // cleared.
        if (bounds == null) { StoryTransitionBus.setCurrentRingRect(null); return }
        val loc = IntArray(2)
        strip.getLocationOnScreen(loc)
        StoryTransitionBus.setCurrentRingRect(
            Rect(loc[0] + bounds.left, loc[1] + bounds.top, loc[0] + bounds.right, loc[1] + bounds.bottom))
    }

    // Self-ring label for an in-flight upload; null falls back to "My story".
    private fun uploadLabel(upload: StoryUploadState?): String? = when (upload?.status) {
        is StoryUploadStatus.Uploading -> context.getString(R.string.story_uploading)
        StoryUploadStatus.Publishing, StoryUploadStatus.Processing -> context.getString(R.string.story_processing)
        is StoryUploadStatus.Failed -> context.getString(R.string.story_upload_failed)
        else -> null
    }

    private fun UserStory.toRing() =
        StoryRing(
            author.id,
            author.name,
            author.avatarUrl,
            isUnseen(this),
        )

    private fun isUnseen(u: UserStory): Boolean =
        u.hasUnseen && !seenStore.isUserSeen(u.author.id, u.latestPublishedAtMs)

    private companion object {
        // Used both as the self ring's id and as its avatar placeholder key.
        const val SELF_RING_ID = "__self_story__"

        // Delay before a loading ring shows its spinner.
        const val LOADING_SPINNER_DELAY_MS = 50L

        // Wait for the ring menu to close before the ring is removed.
        const val RING_EXIT_DELAY_MS = 160L

        // Snap settle: fold threshold, duration and overshoot tension.
        const val SNAP_THRESHOLD = 0.3f
        const val SNAP_MS = 420L
        const val SNAP_TENSION = 1.6f
        const val SNAP_EPS = 2 // already-settled px tolerance
    }

    private val snapOvershoot = OvershootInterpolator(SNAP_TENSION)
}
