package org.elvefen.stories_v2.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.elvefen.domain.stories.model.PushNotifyState
import org.elvefen.domain.stories.model.SegmentMediaType
import org.elvefen.domain.stories.model.StoryAuthor
import org.elvefen.domain.stories.model.StoryPushControl
import org.elvefen.domain.stories.model.StorySegment
import org.elvefen.domain.stories.model.StoryView
import org.elvefen.domain.stories.model.UserStory
import org.elvefen.domain.stories.usecase.DeleteStorySegmentUseCase
import org.elvefen.domain.stories.usecase.GetSegmentViewCountUseCase
import org.elvefen.domain.stories.usecase.SetPushFavoriteUseCase
import org.elvefen.domain.stories.usecase.SetPushMutedUseCase
import org.elvefen.domain.stories.usecase.SetSegmentLikeUseCase
import org.elvefen.domain.stories.usecase.UnpushFavoriteAuthorUseCase
import org.elvefen.domain.stories.usecase.UnpushMuteAuthorUseCase
import org.elvefen.domain.usecase.ResolveRecipientUseCase
import org.elvefen.isBusiness
import org.elvefen.isPremium
import org.elvefen.isVerified
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.stories_v2.analytics.StoriesAnalytics
import org.elvefen.stories_v2.analytics.StoryAnalyticsEvent
import org.elvefen.stories_v2.engine.SegmentTiming
import org.elvefen.stories_v2.engine.StoryPlaybackEngine
import org.elvefen.stories_v2.interaction.StoryInteractionFactory
import org.elvefen.stories_v2.report.StoryViewPreferences
import org.elvefen.stories_v2.report.StoryViewReporter
import org.elvefen.stories_v2.state.OverlayState
import org.elvefen.stories_v2.state.PauseReason
import org.elvefen.stories_v2.state.PlaybackState
import org.elvefen.stories_v2.state.StoriesViewerPlaybackState
import org.elvefen.stories_v2.state.StoriesViewerUiState
import org.elvefen.stories_v2.state.StorySeenStore
import org.elvefen.stories_v2.state.firstUnseenSegment
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.database.model.databaseprotos.StoryInteraction
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.recipients.RecipientId
import org.thoughtcrime.securesms.storyinteraction.StoryInteractionSender

/**
 * ViewModel of the stories viewer.
 *
 * Owns the per-author playback state (engine + pause reasons + overlay) and is
 * re-bound on every page change. Playback itself is driven by [StoryPlaybackEngine].
 *
 * The UI side talks to the ViewModel in two directions:
 *  - UI -> VM: the intent methods below (navigation, pause reasons, anonymous).
 *  - VM -> UI: [playbackState]/[viewerState] StateFlows plus the [PlaybackEffects]
 *    callback.
 */
class StoriesViewerViewModel(
  private val seenStore: StorySeenStore,
  private val setSegmentLike: SetSegmentLikeUseCase,
  private val deleteStorySegment: DeleteStorySegmentUseCase,
  private val getSegmentViewCount: GetSegmentViewCountUseCase,
  private val setPushMuted: SetPushMutedUseCase,
  private val unpushMuteAuthor: UnpushMuteAuthorUseCase,
  private val setPushFavorite: SetPushFavoriteUseCase,
  private val unpushFavoriteAuthor: UnpushFavoriteAuthorUseCase,
  private val reporter: StoryViewReporter,
  private val viewPrefs: StoryViewPreferences,
  profileRepository: ProfileRepository,
  private val resolveRecipient: ResolveRecipientUseCase
) : ViewModel(), StoryPlaybackEngine.Listener {

  /** Analytics facade for the viewer (bottom sheets + notify toggle). */
  val analytics = StoriesAnalytics(profileRepository)

  /**
   * The engine reports back through this ViewModel's Listener overrides below.
   */
  private val engine = StoryPlaybackEngine(this)
  private val disposables = CompositeDisposable()

  private val _viewerState = MutableStateFlow(StoriesViewerUiState())
  val viewerState = _viewerState.asStateFlow()

  private val _playbackState = MutableStateFlow(StoriesViewerPlaybackState())
  val playbackState = _playbackState.asStateFlow()

  /** Premium, business or verified membership, resolved once. */
  val isPremium: Boolean =
    profileRepository.getMembershipTypes().let { it.isPremium() || it.isBusiness() || it.isVerified() }

  /** Mirror of the currently playing story; re-bound by [onPageSelected]. */
  var currentUser: UserStory? = null
    private set

  // ---- UI -> engine binding --------------------------------------------------

  /** Sink for engine progress (segment index, fraction). */
  var progressSink: ((Int, Float) -> Unit)? = null

  /** Invoked when playback exhausts the user's stories ([true] = forward). */
  var onExhausted: ((Boolean) -> Unit)? = null

  /** Segment to start on when the next story is bound; cleared once used. */
  var preferredStartSegmentId: String? = null

  /**
   * Called once when the first segment of a story is bound, i.e. the pager has committed
   * to an author. Cleared after it has been invoked.
   */
  var onFirstSegmentBound: (() -> Unit)? = null

  /** UI effects the ViewModel can't apply itself. */
  var effects: PlaybackEffects? = null

  /**
   * Effects the ViewModel cannot apply itself because they touch the pager/views.
   * Anything that can be a plain state mutation goes through a [StateFlow] instead.
   */
  interface PlaybackEffects {
    /** Engine bound a segment. */
    fun showSegment(index: Int)
    /** Engine playback state changed; align the host player. */
    fun applyPlayback(state: PlaybackState)
    /** A non-segment pause reason was just added. */
    fun onPauseAdded()
    /** Push notify toggle failed server-side; the state was reverted. */
    fun onPushNotifyFailed()
    /** Segment delete failed server-side. */
    fun onDeleteFailed()
    /** Segment delete succeeded but the story is now empty. */
    fun onStoryEmptied()
    /** Segment delete succeeded with remaining segments. */
    fun onSegmentsReplaced(user: UserStory)
    /** Optimistic like failed and was reverted. */
    fun onLikeReverted(segmentId: String, liked: Boolean)
    /** A segment's view count came back from the server (author-only). */
    fun onViewCountChanged(index: Int, viewCount: Long)
    /** The "hide my view" preference was changed. */
    fun onAnonymousViewingChanged()
  }

  val currentSegmentIndex: Int get() = engine.currentIndex

  fun isCurrentAuthor(): Boolean = currentUser?.capabilities?.isAuthor == true

  /**
   * Null when no story is bound or the engine index is outside the current segment list.
   */
  fun currentSegment(): StorySegment? = currentUser?.segments?.getOrNull(currentSegmentIndex)

  fun isSegmentLiked(segmentId: String): Boolean =
    currentUser?.segments?.firstOrNull { it.id == segmentId }?.isLiked == true

  // ---- Intent: like ----------------------------------------------------------

  fun toggleLike(segmentId: String, liked: Boolean) {
    val user = currentUser ?: return
    val segment = user.segments.firstOrNull { it.id == segmentId } ?: return
    val serverId = segment.serverId ?: return

    // Local state changes first, so the heart responds without waiting for the server.
    setSegmentLiked(segmentId, liked)

    viewModelScope.launch {
      val success = setSegmentLike(serverId, liked)
      // Revert only if the local value still equals the optimistic one. A newer toggle made while
      // the call was in flight is not overwritten.
      if (!success && isSegmentLiked(segmentId) == liked) {
        setSegmentLiked(segmentId, !liked)
        effects?.onLikeReverted(segmentId, !liked)
      }
    }
  }

  /** Local like update by segment id, without a server round-trip. */
  private fun setSegmentLiked(segmentId: String, liked: Boolean) {
    val user = currentUser ?: return
    val index = user.segments.indexOfFirst { it.id == segmentId }
    // No-op when the segment is gone or already has the requested value, so no copy of the story
    // is made needlessly.
    if (index < 0 || user.segments[index].isLiked == liked) return
    val updated = user.segments.toMutableList().also { it[index] = it[index].copy(isLiked = liked) }
    currentUser = user.copy(segments = updated)
  }

  // ---- Intent: push notifications -------------------------------------------

  /**
   * Mirrors [UserStory.pushNotify] for the currently playing story.
   */
  val currentPushNotify: PushNotifyState get() =
    currentUser?.pushNotify ?: PushNotifyState()

  /**
   * Toggle notify for the current author from the more-options menu. Optimistic flip of
   * [UserStory.pushNotify] for immediate UI feedback; reverted if the backend call fails.
   */
  fun togglePushNotify() {
    val user = currentUser ?: return
    // Stories without a push control cannot be toggled from the menu.
    val control = user.pushNotify.control ?: return
    val author = user.author
    val newState = !user.pushNotify.enabled

    // Capture the analytics context before the optimistic flip.
    val actionCtx = analytics.snapshot()

    // Optimistic flip before the backend call, so the menu shows the new state at once. The launch
    // below reverts it if the call fails.
    currentUser = user.copy(pushNotify = user.pushNotify.copy(enabled = newState))

    viewModelScope.launch {
      val success = when (control) {
        // For MUTE authors, turning notify on means removing the mute, and turning it off means
        // muting. FAVORITE works the other way round.
        StoryPushControl.MUTE -> if (newState) unpushMuteAuthor(author.id) else setPushMuted(author.id)
        StoryPushControl.FAVORITE -> if (newState) setPushFavorite(author.id) else unpushFavoriteAuthor(author.id)
      }
      // Uses the context captured before the flip, so the event describes the state the user acted
      // on.
      analytics.send(
        actionCtx,
        StoryAnalyticsEvent.NOTIFY_RESULT,
        "entry_point" to "more_menu",
        "enabled" to newState,
        "result" to if (success) "success" else "error"
      )
      if (!success) {
        // Revert only while the same author is still bound. If the pager has moved to another
        // story, that story's notify state is left alone.
        currentUser?.takeIf { it.author.id == author.id }?.let {
          currentUser = it.copy(pushNotify = it.pushNotify.copy(enabled = !newState))
        }
        effects?.onPushNotifyFailed()
      }
    }
  }

  // ---- Intent: delete --------------------------------------------------------

  /**
   * Deletes the segment currently on screen via the injected [DeleteStorySegmentUseCase].
   * Removes it locally on success and rebinds playback; reports back through
   * [PlaybackEffects] so the Activity owns the pager/loading UI.
   */
  fun deleteCurrentSegment() {
    val user = currentUser ?: return
    val index = currentSegmentIndex
    val segment = user.segments.getOrNull(index) ?: return
    val serverId = segment.serverId ?: return

    // Holds playback while the delete is pending. The failure path below removes the hold again.
    setReason(PauseReason.LOADING, true)

    viewModelScope.launch {
      val success = deleteStorySegment(serverId)
      if (!success) {
        setReason(PauseReason.LOADING, false)
        effects?.onDeleteFailed()
        return@launch
      }

      // Works from the story bound when the call returns, and only while it is still the same
      // author. The deleted segment is matched by id.
      val current = currentUser?.takeIf { it.author.id == user.author.id } ?: return@launch
      val remaining = current.segments.filter { it.id != segment.id }
      if (remaining.isEmpty()) {
        // With no segments left the story is unbound, and the host decides where to go next.
        currentUser = null
        effects?.onStoryEmptied()
        return@launch
      }

      val updated = current.copy(segments = remaining)
      currentUser = updated
      effects?.onSegmentsReplaced(updated)
      // Continue with the segment now at the deleted index, or the last one.
      engine.setSegments(updated.toTimings(), index.coerceAtMost(remaining.lastIndex))
      projectPlayback()
    }
  }

  // ---- Intent: lifecycle / navigation ---------------------------------------

  fun onClosing() {
    _viewerState.update { it.copy(closing = true) }
    setReason(PauseReason.CLOSING, true)
  }

  fun onOverlay(overlay: OverlayState) {
    _viewerState.update { it.copy(overlay = overlay) }
    // Any overlay other than NONE keeps playback paused. Closing the overlay lifts that hold.
    setReason(PauseReason.OVERLAY_OPEN, overlay != OverlayState.NONE)
  }

  fun onPageSelected(position: Int, user: UserStory) {
    currentUser = user
    _viewerState.update { it.copy(position = position, currentAuthorId = user.author.id) }

    // Start on the requested segment if it exists, otherwise on the first unseen one.
    val targetId = preferredStartSegmentId
    // A preferred id that is no longer in the story falls back to the first unseen segment, just
    // like having no preference.
    val startIndex = if (targetId != null) {
      user.segments.indexOfFirst { it.id == targetId }.takeIf { it >= 0 }
        ?: user.firstUnseenSegment(seenStore)
    } else {
      user.firstUnseenSegment(seenStore)
    }
    // Cleared so the preference applies to this bind only, not to later page changes.
    preferredStartSegmentId = null

    engine.setSegments(user.toTimings(), startIndex)
    projectPlayback()

    // `also` clears the field before invoking, so the callback runs at most once even if it
    // re-binds a page.
    onFirstSegmentBound?.also { onFirstSegmentBound = null }?.invoke()
  }

  private fun reportView(index: Int) {
    val user = currentUser ?: return
    if (user.capabilities.isAuthor) return // Authors' own stories aren't "viewed".
    val segment = user.segments.getOrNull(index) ?: return
    val serverId = segment.serverId ?: return

    reporter.onView(
      StoryView(
        segmentId = serverId,
        authorId = user.author.id,
        publishedAtMs = segment.createdAt,
        viewedAtMs = System.currentTimeMillis(),
        hidden = isHideMyView()
      )
    )
    // Client-side seen-state for the story-list ordering.
    seenStore.markSegmentSeen(segment.id)
    // The author counts as seen only after the last segment is reported. Earlier segments mark
    // only the segment itself.
    if (index == user.segments.lastIndex) {
      seenStore.markUserSeen(user.author.id, user.latestPublishedAtMs)
    }
  }

  /**
   * Toggles "hide my view" as a device-local preference. When on, views are reported
   * with `hide=true`.
   */
  fun setHideMyView(enabled: Boolean) {
    // Read before writing so analytics fires only on a real change. The reporter and effects below
    // are still updated on every call.
    val previous = viewPrefs.isHideMyView
    viewPrefs.isHideMyView = enabled
    if (previous != enabled) {
      analytics.send(
        StoryAnalyticsEvent.ANONYMOUS_CHANGED,
        "entry_point" to "anonymous_sheet",
        "previous_enabled" to previous,
        "enabled" to enabled
      )
    }
    // Sync the reporter with the effective hide flag.
    reporter.setHidden(isHideMyView())
    effects?.onAnonymousViewingChanged()
  }

  /** "Hide my view" only applies to Premium — for others it is always off. */
  fun isHideMyView(): Boolean = isPremium && viewPrefs.isHideMyView

  /**
   * Taps are ignored while opening, closing or transitioning between pages.
   */
  fun onTapNext() { if (canNavigate()) engine.next() }
  fun onTapPrevious() { if (canNavigate()) engine.previous() }

  fun onHold(holding: Boolean) = setReason(PauseReason.USER_HOLD, holding)
  fun onCaptionExpanded(expanded: Boolean) = setReason(PauseReason.CAPTION_EXPANDED, expanded)
  fun onBackground(backgrounded: Boolean) = setReason(PauseReason.BACKGROUNDED, backgrounded)
  fun onOpening(opening: Boolean) = setReason(PauseReason.OPENING, opening)
  fun onTransitioning(transitioning: Boolean) = setReason(PauseReason.TRANSITIONING, transitioning)
  fun setUploadPreview(on: Boolean) = setReason(PauseReason.UPLOAD_PREVIEW, on)
  fun setLoading(loading: Boolean) = setReason(PauseReason.LOADING, loading)

  fun onSegmentBuffering(index: Int, buffering: Boolean) {
    if (index != engine.currentIndex) return // Only the on-screen segment drives the buffering pause.
    setReason(PauseReason.BUFFERING, buffering)
  }

  fun onSegmentError(index: Int) {
    if (index != engine.currentIndex) return
    // A failed segment must never block playback: skip it.
    engine.next()
    engine.removePauseReason(PauseReason.BUFFERING)
    engine.removePauseReason(PauseReason.LOADING)
    projectPlayback()
  }

  fun onFrame(frameTimeMs: Long) = engine.onFrame(frameTimeMs)
  fun onVideoProgress(positionMs: Long, durationMs: Long) = engine.onVideoProgress(positionMs, durationMs)

  // ---- StoryPlaybackEngine.Listener -----------------------------------------

  override fun onStateChanged(state: PlaybackState) {
    // The state flow is updated before the host player is aligned, so the host sees the new state
    // when it reacts.
    projectPlayback()
    effects?.applyPlayback(state)
  }

  override fun onSegmentChanged(index: Int) {
    // The flow is projected first. The view is then reported and the view count refreshed before
    // the host is told to show the segment.
    projectPlayback()
    reportView(index)
    refreshViewCount(index)
    effects?.showSegment(index)
  }

  // ---- Story stats (view count — author only) --------------------------------

  /** Pending view-count fetch; cancelled on segment change. */
  private var viewCountJob: Job? = null

  /** Fetches the view count of the segment at [index] when viewing one's own story. */
  private fun refreshViewCount(index: Int) {
    // Cancelled before the author check, so a fetch started for an earlier segment is stopped even
    // when the new story isn't the viewer's own.
    viewCountJob?.cancel()
    if (!isCurrentAuthor()) return
    val user = currentUser ?: return
    val segment = user.segments.getOrNull(index) ?: return
    val serverId = segment.serverId ?: return

    viewCountJob = viewModelScope.launch {
      // A null count means the fetch gave nothing to show; the segment keeps its current value.
      val count = getSegmentViewCount(serverId) ?: return@launch

      // The fetch may land after the viewer moved on; patch it onto the segment it
      // was fetched for.
      val current = currentUser ?: return@launch
      // Patched by segment id rather than by the index it was fetched for. After a delete or
      // rebind the same segment may sit at another index, or be gone.
      val target = current.segments.indexOfFirst { it.id == segment.id }
      if (target >= 0 && current.segments[target].viewCount != count) {
        val updated = current.segments.toMutableList().also {
          it[target] = it[target].copy(viewCount = count)
        }
        currentUser = current.copy(segments = updated)
        effects?.onViewCountChanged(target, count)
      }
    }
  }

  override fun onProgress(index: Int, fraction: Float) {
    progressSink?.invoke(index, fraction)
  }

  override fun onUserExhausted(forward: Boolean) {
    onExhausted?.invoke(forward)
  }

  // ---- Intent: reply / reaction / forward -----------------------------------

  /**
   * Sends a free-text reply to the current segment's author as a 1:1 Signal private
   * message ([StoryInteraction]). The recipient is resolved from the author's `chatUuid`; if
   * it is missing, the interaction is skipped with a warning.
   */
  fun sendReply(text: CharSequence) {
    // Surrounding whitespace is trimmed, and a whitespace-only reply is never sent.
    val body = text.toString().trim()
    if (body.isEmpty()) return
    val segment = currentSegment() ?: return
    val author = currentUser?.author ?: return
    val interaction = StoryInteractionFactory.reply(segment, author, body) ?: return
    viewModelScope.launch {
      val recipient = resolveAuthorRecipient(author) ?: return@launch
      dispatchSend(recipient, interaction)
    }
  }

  /** Sends a reaction emoji to the current segment's author as a 1:1 Signal message. */
  fun sendReaction(emoji: String) {
    if (emoji.isEmpty()) return
    val segment = currentSegment() ?: return
    val author = currentUser?.author ?: return
    val interaction = StoryInteractionFactory.reaction(segment, author, emoji) ?: return
    viewModelScope.launch {
      val recipient = resolveAuthorRecipient(author) ?: return@launch
      dispatchSend(recipient, interaction)
    }
  }

  /** Forwards the current segment to the given contacts as 1:1 Signal messages. */
  fun forwardTo(recipientIds: List<RecipientId>) {
    if (recipientIds.isEmpty()) return
    val segment = currentSegment() ?: return
    val author = currentUser?.author ?: return
    val interaction = StoryInteractionFactory.forward(segment, author) ?: return
    // Runs on IO because each RecipientId is resolved one by one inside the loop.
    viewModelScope.launch(Dispatchers.IO) {
      recipientIds.forEach { id -> dispatchSend(Recipient.resolved(id), interaction) }
    }
  }

  private suspend fun resolveAuthorRecipient(author: StoryAuthor): Recipient? {
    // An empty chatUuid is treated the same as a missing one.
    val chatUuid = author.chatUuid?.takeIf { it.isNotEmpty() }
    if (chatUuid == null) {
      Log.w(TAG, "Story author has no chatUuid — reply/reaction not sent (awaiting backend).")
      return null
    }
    return resolveRecipient(chatUuid)
  }

  /**
   * Failures are only logged. The subscription is tracked so onCleared can dispose sends still in
   * flight.
   */
  private fun dispatchSend(recipient: Recipient, interaction: StoryInteraction) {
    val app = ApplicationDependencies.getApplication()
    disposables.add(
      StoryInteractionSender.send(app, recipient, interaction).subscribe(
        {},
        { Log.w(TAG, "Story interaction send failed", it) }
      )
    )
  }

  companion object {
    private const val TAG = "StoriesViewerVM"
  }

  /**
   * Pending views are flushed before anything is torn down. Callbacks are then nulled so the
   * ViewModel keeps no host references.
   */
  public override fun onCleared() {
    // Flush pending views before the viewer goes away.
    reporter.flush()
    disposables.clear()
    engine.release()
    progressSink = null
    onExhausted = null
    effects = null
  }

  // ---- Engine plumbing -------------------------------------------------------

  private fun canNavigate(): Boolean {
    // Reads the projected state rather than the engine. This is only accurate because every engine
    // mutation here is followed by projectPlayback().
    val pause = _playbackState.value.pauseReasons
    return !pause.contains(PauseReason.OPENING) &&
      !pause.contains(PauseReason.CLOSING) &&
      !pause.contains(PauseReason.TRANSITIONING)
  }

  private fun setReason(reason: PauseReason, value: Boolean) {
    if (value) engine.addPauseReason(reason) else engine.removePauseReason(reason)
    projectPlayback()
    // Only non-segment pause reasons notify the host. Segment-scoped ones such as buffering stay
    // silent.
    if (value && reason.scope != PauseReason.Scope.SEGMENT) {
      effects?.onPauseAdded()
    }
  }

  private fun projectPlayback() {
    // The arguments are positional and must keep the same order as the parameters of
    // StoriesViewerPlaybackState.copy (state, index, pause reasons).
    _playbackState.update {
      it.copy(
        engine.state,
        engine.currentIndex,
        engine.activePauseReasons
      )
    }
  }

  /**
   * Only VIDEO segments are flagged. Every other media type is timed by its durationMs alone.
   */
  private fun UserStory.toTimings() =
    segments.map { SegmentTiming(it.durationMs, it.mediaType == SegmentMediaType.VIDEO) }
}
