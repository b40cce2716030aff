/*
 * Hosts a full-screen story pager that picks which users to show from the launch source, plays
 * them through a playback controller, and animates into and out of the avatar ring it was opened
 * from. onViewCreated chooses a path by StoryLaunchSource. Tray, self and user launches load users
 * directly and may run the opening morph, while reply and notification launches resolve access
 * first and can fall back to an unavailable screen. startPlayback builds the player session,
 * adapter, pager, hero clip, flying avatar and controller, then loads users and mirrors pending
 * upload progress onto a synthetic self-upload page at index 0. Overlays report their open and
 * close to the viewer view model through onOverlay, and StoryTransitionBus carries the
 * hidden-ring, ring-rect and viewer-active state shared with the tray. Every close goes through
 * closeWithMorph, which marks closing, animates back to a ring rect and finishes the activity
 * without a system transition.
 */
package org.elvefen.stories_v2

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewStub
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnPreDraw
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.handleShareEvent
import org.elvefen.openPremiumActivity
import org.elvefen.openProfile
import org.elvefen.content_base.state.ShareEvent
import org.elvefen.domain.stories.model.DeniedReason
import org.elvefen.domain.stories.model.SegmentContent
import org.elvefen.domain.stories.model.SegmentMediaType
import org.elvefen.domain.stories.model.StoryAccess
import org.elvefen.domain.stories.model.StoryAuthor
import org.elvefen.domain.stories.model.StoryCapabilities
import org.elvefen.domain.stories.model.StoryMedia
import org.elvefen.domain.stories.model.StorySegment
import org.elvefen.domain.stories.model.UserStory
import org.elvefen.download.DownloadPermissionHelper
import org.elvefen.download.events.ContentDownloadProgressEvent
import org.elvefen.download.job.ContentDownloadJob
import org.elvefen.download.models.ContentDownloadStatus
import org.elvefen.download.models.DownloadMedia
import org.elvefen.media.player.PlayerSession
import org.elvefen.media.player.VideoPlayerFactory
import org.elvefen.media.view.image.ProgressiveImageView
import org.elvefen.notifications.push.currentPushAccountKey
import org.elvefen.stories_v2.adapter.StoriesPagerAdapter
import org.elvefen.stories_v2.analytics.StoryAnalyticsEvent
import org.elvefen.stories_v2.engine.StoriesPlaybackController
import org.elvefen.stories_v2.state.OverlayState
import org.elvefen.stories_v2.transition.CubePageTransformer
import org.elvefen.stories_v2.transition.FlyingAvatarView
import org.elvefen.stories_v2.transition.StoryHeroClip
import org.elvefen.stories_v2.transition.StoryTransitionBus
import org.elvefen.stories_v2.upload.StoryUploadState
import org.elvefen.stories_v2.upload.StoryUploadStatus
import org.elvefen.stories_v2.upload.StoryUploadStore
import org.elvefen.stories_v2.view.StoryFooterComposerView
import org.elvefen.stories_v2.view.StorySegmentItemView
import org.elvefen.stories_v2.view.StoryUnavailableView
import org.elvefen.stories_v2.view.components.StoryContextMenu
import org.elvefen.stories_v2.view.components.StoryUploadPhase
import org.elvefen.stories_v2.viewer.AnonymousViewSheet
import org.elvefen.stories_v2.viewer.StoryViewersSheet
import org.elvefen.stories_v2.viewmodel.StoriesFeedViewModel
import org.elvefen.stories_v2.viewmodel.StoriesViewerViewModel
import org.elvefen.utils.SecureScreen
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.contacts.paged.ContactSearchConfiguration
import org.thoughtcrime.securesms.contacts.paged.ContactSearchKey
import org.thoughtcrime.securesms.contacts.paged.ContactSearchState
import org.thoughtcrime.securesms.conversation.mutiselect.forward.MultiselectForwardBottomSheet
import org.thoughtcrime.securesms.conversation.mutiselect.forward.MultiselectForwardFragment
import org.thoughtcrime.securesms.conversation.mutiselect.forward.MultiselectForwardFragmentArgs
import org.thoughtcrime.securesms.conversation.mutiselect.forward.SearchConfigurationProvider
import org.thoughtcrime.securesms.mms.GlideApp
import org.thoughtcrime.securesms.util.CommunicationActions

/** Full-screen stories viewer with a morph from/to the opening avatar ring. */
class StoriesViewerFragment :
  Fragment(R.layout.fragment_stories_viewer),
  MultiselectForwardBottomSheet.Callback,
  SearchConfigurationProvider {

  private val feedViewModel: StoriesFeedViewModel by viewModel()
  /**
   * Holds the viewer state that isClosing reads, and receives the opening and closing flags and
   * every overlay change made in this fragment.
   */
  internal val viewerViewModel: StoriesViewerViewModel by viewModel()

  /**
   * Only used to build the PlayerSession in startPlayback.
   */
  private val playerFactory: VideoPlayerFactory by inject()
  /**
   * Its uploads value is searched in several places for the newest entry that has a local URI and
   * is not yet Published; each of those places repeats the same filter.
   */
  private val uploadStore: StoryUploadStore by inject()

  /**
   * Null until startPlayback runs and again after onDestroyView, so every user null-checks it.
   */
  private var pager: ViewPager2? = null
  private var adapter: StoriesPagerAdapter? = null
  private var unavailableView: StoryUnavailableView? = null
  /**
   * Created per startPlayback call and released in onDestroyView.
   */
  private var playerSession: PlayerSession? = null
  /**
   * Its alpha is driven by both morphs and by the swipe-down drag callback.
   */
  internal var dimScrim: View? = null
  /**
   * Created lazily by openComposer and added to the root on first use.
   */
  private var composer: StoryFooterComposerView? = null
  /**
   * Cached by contextMenu() so callbacks are wired once; dismissed and dropped in onDestroyView.
   */
  private var contextMenu: StoryContextMenu? = null
  /**
   * Reused rect that the controller fills with the current more icon's screen bounds before the
   * menu is positioned.
   */
  private val moreAnchor = Rect()
  private var controller: StoriesPlaybackController? = null

  /** Hero rect of the source ring (screen coords) — shared-element morph anchor. */
  private var heroRect: Rect? = null
  /**
   * Loaded into the flying avatar on open; also the fallback avatar for the current page and for
   * the synthetic self-upload page.
   */
  private var heroAvatarUrl: String? = null
  /**
   * Created in startPlayback, so playOpenMorph only does anything when it is called after
   * startPlayback.
   */
  private var heroClip: StoryHeroClip? = null
  private var flyingAvatar: FlyingAvatarView? = null
  /**
   * The running open or close animator; cancelled before a close starts and when the view is
   * destroyed.
   */
  internal var morphAnimator: Animator? = null
  /**
   * Local file of a deleted upload; removed from disk only in onDestroyView, and only when the
   * activity is not being recreated.
   */
  private var pendingUploadDeletePath: String? = null
  /**
   * Tells "keyboard not shown yet" apart from "keyboard shown and then hidden", so only the second
   * closes the composer.
   */
  private var composerKeyboardUp = false
  /**
   * Key of the download this viewer started; progress events for any other postId are ignored.
   */
  private var pendingDownloadId: Long? = null

  /** True when the viewer anchors to its tray ring (tray/self only). */
  private var anchorToTray = false
  /** Tray avatar spacing (px) — estimates ring rects for pages other than the opened one. */
  private var trayStride = 0f

  /** Author id of the self page, when opened from the own story. */
  private var selfPageAuthorId: String? = null

  companion object {
    /**
     * Open and close durations; the close is longer and uses a steeper ease-out.
     */
    private const val OPEN_MS = 250L
    private const val CLOSE_MS = 320L
    /**
     * Cubic Bezier ease-out for the opening morph.
     */
    private val OPEN_INTERPOLATOR = PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f)
    /**
     * Quintic ease-out, 1 - (1 - t)^5. The close animator runs its value from 1 to 0, so the value
     * drops fast at first. At half the duration the fraction is 0.96875 and the animated value is
     * 0.03125.
     */
    private val CLOSE_INTERPOLATOR =
      TimeInterpolator { t -> 1f - (1f - t) * (1f - t) * (1f - t) * (1f - t) * (1f - t) }
    /** Fallback header avatar geometry in dp. */
    private const val HEADER_AVATAR_TOP_DP = 40.5f
    /**
     * Used by headerAvatarRect when no bound segment view can report its avatar. At density 2 this
     * gives a radius of 32 px, a center x of 52 px and a center y of the top padding plus 81 px.
     */
    private const val HEADER_AVATAR_CX_DP = 26f
    private const val HEADER_AVATAR_RADIUS_DP = 16f
    /**
     * At full drag progress 1 the scrim alpha becomes 1 - 0.9 = 0.1, so it never fully disappears
     * during a drag.
     */
    private const val MAX_DRAG_DIM = 0.9f
    /**
     * Saved-state key that keeps a recreated viewer from reopening the viewers sheet.
     */
    private const val STATE_NOTIFICATION_VIEWERS_OPENED = "notification_viewers_opened"
    private const val TAG = "StoriesViewer"
    /** Synthetic author id of the self-upload page. */
    private const val SELF_UPLOAD_AUTHOR_ID = "__self_upload__"

    /** Dwell time of an image on the synthetic self-upload page. */
    private const val UPLOAD_PREVIEW_DURATION_MS = 5_000L

    /**
     * The source is serialized into the arguments; onViewCreated and showViewersSheet both read it
     * back with fromBundle.
     */
    fun newInstance(source: StoryLaunchSource) = StoriesViewerFragment().apply {
      arguments = source.toBundle()
    }
  }

  /**
   * Opening morph: the hero clip and the flying avatar grow from the source ring into the
   * viewer and its header avatar. Runs once the pager is laid out, and not while closing.
   */
  private fun playOpenMorph() {
    // Needs a hero clip, which exists only after startPlayback, a hero rect, which exists only
    // when the source has a hero, and a pager; without any of them no morph runs.
    val clip = heroClip ?: return
    val rect = heroRect ?: return
    val pager = pager ?: return
    // The clip starts at the ring rect with progress 0, so the first frame shows only the ring
    // area.
    clip.setHero(rect)
    clip.setProgress(0f)
    dimScrim?.alpha = 0f
    // Opening stays true until the animator's end listener clears it.
    viewerViewModel.onOpening(true)
    // Swiping is blocked so the page cannot change under the morph; the end listener turns it back
    // on.
    pager.isUserInputEnabled = false

    val avatar = flyingAvatar
    avatar?.loadAvatar(heroAvatarUrl)
    // Opening circle = the source ring; target circle = the header avatar geometry.
    avatar?.setCircle(rect.exactCenterX(), rect.exactCenterY(), rect.width() / 2f)
    avatar?.visibility = View.VISIBLE

    // Local function so the reveal can run at once or be deferred until the pager's first layout.
    fun runReveal() {
      // A close may begin before the deferred layout arrives; the reveal is then skipped.
      if (isClosing()) return
      clip.setProgress(0f)
      // Hides the opened author's tray ring so the avatar seems to lift off it; this happens only
      // for tray-anchored viewers.
      if (anchorToTray) hiddenRingAuthorId?.let { StoryTransitionBus.setHidden(it) }

      val target = Rect()
      // The target is measured once, after layout, so a bound segment view can report its real
      // avatar rect.
      headerAvatarRect(target)
      // Set once the flying avatar reaches the header avatar.
      var handedOff = false

      // Drives the clip, the scrim and the avatar together: t = 0 is the ring and t = 1 is the
      // full viewer with the header avatar.
      val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = OPEN_MS
        interpolator = OPEN_INTERPOLATOR
        addUpdateListener {
          val t = it.animatedValue as Float
          clip.setProgress(t)
          dimScrim?.alpha = t
          // The one-shot flag ensures the real header avatar is shown only once, even if several
          // frames reach the threshold.
          if (t >= 0.999f && !handedOff) {
            handedOff = true
            // Show the real header avatar in the frame the flying avatar lands on it.
            currentSegmentView()?.setAvatarVisible(true)
          }
          // flyTo(from, to, t) places the avatar at the ring for t = 0 and at the header avatar
          // for t = 1.
          avatar?.flyTo(rect, target, t)
        }
      }
      // On Android, cancel() also calls onAnimationEnd. An open morph cut short by a close
      // therefore still runs this cleanup.
      animator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(a: Animator) {}
        override fun onAnimationRepeat(a: Animator) {}
        override fun onAnimationCancel(a: Animator) {}
        override fun onAnimationEnd(a: Animator) {
          morphAnimator = null
          // openSettled lets onPageSelected start moving the hidden ring to the shown author.
          openSettled = true
          viewerViewModel.onOpening(false)
          avatar?.visibility = View.GONE
          pager.isUserInputEnabled = true
        }
      })
      animator.start()
      // Stored after start so closeWithMorph and onDestroyView can cancel it.
      morphAnimator = animator
    }

    // Runs now only when the pager is laid out with no layout pending; otherwise it waits for the
    // next layout pass through a listener that removes itself.
    if (pager.isLaidOut && !pager.isLayoutRequested) {
      runReveal()
    } else {
      pager.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
          v.removeOnLayoutChangeListener(this)
          runReveal()
        }
      })
    }
  }

  /** Closing morph: flying avatar + zoom back into the ring, hero ends at the ring rect. */
  private fun playCloseMorph(clip: StoryHeroClip, targetRect: Rect) {
    // Cancelling the open morph runs its end listener, which re-enables input and hides the
    // avatar. The lines below must therefore come after this call so they win.
    morphAnimator?.cancel()
    viewerViewModel.onOpening(false)
    pager?.isUserInputEnabled = false
    // Progress runs from 1 down to 0, which shrinks the clip toward this ring rect.
    clip.setHero(targetRect)

    val source = Rect()
    headerAvatarRect(source)
    // The flying avatar stands in for the segment's header avatar during the close.
    val segmentView = currentSegmentView()
    // Only the flying avatar should be visible during the flight, so the real header avatar is
    // hidden.
    segmentView?.setAvatarVisible(false)
    val avatar = flyingAvatar
    avatar?.let {
      it.loadAvatar(currentAvatarUrl())
      it.setCircle(source.exactCenterX(), source.exactCenterY(), source.width() / 2f)
      it.visibility = View.VISIBLE
    }
    // Starts from the current alpha, so a partly dragged dismissal keeps its dimming. For example,
    // a drag of 0.5 leaves alpha 0.55, which then fades to 0; the value is 1 when there is no
    // scrim.
    val baseScrim = dimScrim?.alpha ?: 1f

    val animator = ValueAnimator.ofFloat(1f, 0f).apply {
      duration = CLOSE_MS
      interpolator = CLOSE_INTERPOLATOR
      addUpdateListener {
        val t = it.animatedValue as Float
        clip.setProgress(t)
        dimScrim?.alpha = baseScrim * t
        // With t falling from 1 to 0, the avatar moves from the header (t = 1) back to the ring (t
        // = 0).
        avatar?.flyTo(targetRect, source, t)
      }
    }
    animator.addListener(object : Animator.AnimatorListener {
      override fun onAnimationStart(a: Animator) {}
      override fun onAnimationRepeat(a: Animator) {}
      override fun onAnimationCancel(a: Animator) {}
      override fun onAnimationEnd(a: Animator) {
        // The tray ring is shown again before the activity finishes.
        StoryTransitionBus.setHidden(null)
        finishWithoutSystemAnimation()
      }
    })
    animator.start()
    morphAnimator = animator
  }

  internal fun isClosing(): Boolean = viewerViewModel.viewerState.value.closing

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Restores whether the notification's viewers sheet was already opened, so recreation does not
    // open it again.
    notificationViewersOpened = savedInstanceState?.getBoolean(STATE_NOTIFICATION_VIEWERS_OPENED) ?: false
    (childFragmentManager.findFragmentByTag(StoryViewersSheet.TAG) as? StoryViewersSheet)?.let { sheet ->
      notificationViewersOpened = true
      sheet.onDismissed = { viewerViewModel.onOverlay(OverlayState.NONE) }
      viewerViewModel.onOverlay(OverlayState.VIEWERS)
    }

    SecureScreen.protect(this)
    // Tells the tray that a viewer is open.
    StoryTransitionBus.setViewerActive(true)
    dimScrim = view.findViewById(R.id.dim_scrim)

    // Tied to the view lifecycle. Back first closes a visible composer, and otherwise plays the
    // closing morph.
    requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
      val comp = composer
      if (comp != null && comp.isVisible) {
        closeComposer()
      } else {
        closeWithMorph()
      }
    }

    // Result of the forward picker opened by openForwardPicker; an empty or missing selection
    // forwards nothing.
    childFragmentManager.setFragmentResultListener("result_key", viewLifecycleOwner) { _, bundle ->
      val selected = bundle.getParcelableArrayList<ContactSearchKey.ParcelableRecipientSearchKey>("result_selection_recipients")
      if (!selected.isNullOrEmpty()) {
        viewerViewModel.forwardTo(selected.map { it.recipientId })
      }
    }

    // Keep the pager content clear of the system bars.
    ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      (pager?.getChildAt(0) as? RecyclerView)?.let {
        it.updatePadding(top = bars.top, bottom = bars.bottom)
      }
      insets
    }

    val launchSource = StoryLaunchSource.fromBundle(arguments)
    when (launchSource) {
      is StoryLaunchSource.FromTray -> {
        // A tray launch starts on the tapped user's index and remembers it as openedIndex for
        // fallbackRect.
        anchorToTray = true
        openedIndex = launchSource.userIndex
        trayStride = launchSource.trayStride
        setupHero(launchSource)
        startPlayback(view, launchSource.userIndex) { feedViewModel.loadTray() }
        // The morph runs only on first creation with a hero. It comes after startPlayback, which
        // creates the hero clip.
        if (savedInstanceState == null && launchSource.hasHero) playOpenMorph()
      }
      is StoryLaunchSource.FromSelf -> {
        anchorToTray = launchSource.anchorToTray
        trayStride = launchSource.trayStride
        selfPageAuthorId = launchSource.authorId
        setupHero(launchSource)
        // Deep-link hints are applied only on first creation and before playback starts.
        if (savedInstanceState == null) applyDeepLinkHints(launchSource.segmentId, launchSource.showViewers)
        startPlayback(view) { selfUsers() }
        if (savedInstanceState == null && launchSource.hasHero) playOpenMorph()
      }
      is StoryLaunchSource.FromUser -> {
        // No tray anchor: closing morphs back to the hero rect.
        setupHero(launchSource)
        if (savedInstanceState == null) applyDeepLinkHints(launchSource.segmentId, launchSource.showViewers)
        startPlayback(view) {
          // A failed reel load becomes an empty user list instead of an exception.
          listOfNotNull(runCatching { feedViewModel.loadReel(launchSource.userId) }.getOrNull())
        }
        if (savedInstanceState == null && launchSource.hasHero) playOpenMorph()
      }
      is StoryLaunchSource.FromStoryReply -> {
        // Access is resolved first; denied or missing stories show the unavailable screen.
        resolveAccessThenStart(view, launchSource.storyId)
      }
      is StoryLaunchSource.FromNotification -> {
        // The viewers sheet is requested only if an earlier instance has not already opened it.
        resolveNotificationThenStart(view, launchSource, launchSource.showViewers && !notificationViewersOpened)
      }
    }
  }

  private fun setupHero(launchSource: StoryLaunchSource.WithHero) {
    // Without a hero nothing is set; heroRect stays null and no morph runs in either direction.
    if (!launchSource.hasHero) return
    heroRect = Rect(launchSource.heroLeft, launchSource.heroTop, launchSource.heroRight, launchSource.heroBottom)
    heroAvatarUrl = launchSource.avatarUrl
    // The opening author's ring is the one hidden while the viewer is shown.
    hiddenRingAuthorId = launchSource.authorId
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.putBoolean(STATE_NOTIFICATION_VIEWERS_OPENED, notificationViewersOpened)
    super.onSaveInstanceState(outState)
  }

  /** Plays the closing morph back into the ring, then finishes (called by chrome/back). */
  fun closeWithMorph() {
    // Blocks a second close; the closing flag is set before any animation so other paths see it at
    // once.
    if (isClosing()) return
    viewerViewModel.onClosing()
    val clip = heroClip
    val root = view
    // A tray-anchored viewer prefers the ring rect the tray publishes on the bus. If there is
    // none, the rect is estimated from the hero rect; other viewers return to the hero rect
    // itself.
    val bus = if (anchorToTray) StoryTransitionBus.currentRingRect.value else null
    val target = if (anchorToTray) (bus ?: heroRect?.let { fallbackRect(it, root) }) else heroRect
    if (clip != null && target != null && root != null) {
      playCloseMorph(clip, target)
    } else {
      // Without a clip, target or view the viewer finishes immediately, after unhiding the ring.
      StoryTransitionBus.setHidden(null)
      finishWithoutSystemAnimation()
    }
  }

  /** Our own close animation is the transition — suppress the system one on the way out. */
  internal fun finishWithoutSystemAnimation() {
    val act = activity ?: return
    // Does nothing when the activity is already finishing or is being recreated for a
    // configuration change.
    if (!act.isFinishing && !act.isChangingConfigurations) {
      act.finish()
      // Called right after finish so the default exit transition is replaced by none.
      act.overridePendingTransition(0, 0)
    }
  }

  /** Estimates the current page's tray rect from the opening anchor + tray stride, clamped to the root. */
  private fun fallbackRect(open: Rect, root: View?): Rect {
    // Shifts the opening rect by the number of pages moved times the tray stride, then clamps its
    // center inside the root width.
    val current = pager?.currentItem ?: openedIndex
    val delta = current - openedIndex
    val rect = Rect(open)
    // Example: openedIndex 2, current page 4 and stride 80 shift the rect by 160 px. A rect from
    // 100 to 160 (center 130) becomes a rect centered at 290.
    rect.offset((delta * trayStride).roundToInt(), 0)
    val rootW = root?.width ?: rect.right
    val half = rect.width() / 2
    // Continuing the example, with a root width of 300 and a half width of 30, maxCx is 270. The
    // center moves from 290 to 270, so the rect spans 240 to 300. coerceAtLeast keeps the range
    // valid when the root is narrower than the rect.
    val maxCx = (rootW - half).coerceAtLeast(half)
    val clampedCx = rect.centerX().coerceIn(half, maxCx)
    rect.offset(clampedCx - rect.centerX(), 0)
    return rect
  }

  internal fun currentSegmentView(): StorySegmentItemView? {
    // ViewPager2's first child is its RecyclerView; the holder is null when the current page is
    // not bound.
    val rv = pager?.getChildAt(0) as? RecyclerView ?: return null
    val holder = rv.findViewHolderForAdapterPosition(pager?.currentItem ?: 0)
    return holder?.itemView as? StorySegmentItemView
  }

  /** The self page's own segment view (the upload-preview surface), whatever page is centered. */
  internal fun selfSegmentView(): StorySegmentItemView? {
    val rv = pager?.getChildAt(0) as? RecyclerView ?: return null
    // Always position 0, where the self or self-upload page sits, even when another page is
    // centered.
    val holder = rv.findViewHolderForAdapterPosition(0)
    return holder?.itemView as? StorySegmentItemView
  }

  /** Maps the upload status onto a preview segment view's progress phase. */
  internal fun uploadPhase(upload: StoryUploadState): StoryUploadPhase = when (val s = upload.status) {
    is StoryUploadStatus.Uploading -> StoryUploadPhase.Uploading(s.progress)
    is StoryUploadStatus.Failed -> StoryUploadPhase.Failed
    else -> StoryUploadPhase.Processing
  }

  /**
   * The upload-progress phase when [story] is the synthetic self-upload page (latest
   * unpublished upload), null otherwise.
   */
  internal fun currentUploadPhaseFor(story: UserStory): StoryUploadPhase? {
    val selfPage = story.author.id == SELF_UPLOAD_AUTHOR_ID
    if (!selfPage) return null
    // Same choice as the other upload lookups: the newest upload with a local file that is not yet
    // Published.
    val upload = uploadStore.uploads.value.lastOrNull {
      it.localUri != null && it.status !is StoryUploadStatus.Published
    } ?: return null
    return uploadPhase(upload)
  }

  /** "Delete while uploading": removes the newest unpublished upload and closes the viewer. */
  internal fun deleteUpload() {
    val upload = uploadStore.uploads.value.lastOrNull {
      it.localUri != null && it.status !is StoryUploadStatus.Published
    } ?: return
    // The upload leaves the store at once, but its file is deleted only in onDestroyView, after
    // the close.
    uploadStore.remove(upload.clientToken)
    pendingUploadDeletePath = upload.localUri
    closeWithMorph()
  }

  /** Author id of the tray ring for [position]; page 0 uses the self page's author id when set. */
  private fun trayAuthorId(position: Int): String? {
    // Page 0 of a self launch may be the synthetic upload page, whose author id is not a tray ring
    // id, so the real self id is used there.
    if (position == 0 && selfPageAuthorId != null) return selfPageAuthorId
    return adapter?.userAt(position)?.author?.id
  }

  /** Flags the upload preview while the synthetic self-upload page is current and an upload is pending. */
  internal fun updateUploadPause() {
    // True only when page 0 is the synthetic upload page, it is centered, and a pending upload
    // exists. The method is called on page change, after users load, and on each upload emission.
    val atSelfUpload = pager?.currentItem == 0 &&
      adapter?.userAt(0)?.author?.id == SELF_UPLOAD_AUTHOR_ID
    val pausing = atSelfUpload && uploadStore.uploads.value.any {
      it.localUri != null && it.status !is StoryUploadStatus.Published
    }
    viewerViewModel.setUploadPreview(pausing)
  }

  /** Avatar of the current page's author, falling back to the hero avatar. */
  private fun currentAvatarUrl(): String? = adapter?.userAt(pager?.currentItem ?: openedIndex)?.author?.avatarUrl ?: heroAvatarUrl

  /** Screen rect of the header avatar; falls back to the fixed header geometry. */
  private fun headerAvatarRect(out: Rect) {
    // The bound segment view's real avatar rect is preferred. The fixed geometry below is offset
    // by the pager's inset top padding.
    if (currentSegmentView()?.avatarScreenRect(out) == true) return
    val topPad = (pager?.getChildAt(0) as? RecyclerView)?.paddingTop ?: 0
    val density = resources.displayMetrics.density
    val radius = (HEADER_AVATAR_RADIUS_DP * density).toInt()
    val cx = (HEADER_AVATAR_CX_DP * density).toInt()
    val cy = topPad + (density * HEADER_AVATAR_TOP_DP).toInt()
    out.set(cx - radius, cy - radius, cx + radius, cy + radius)
  }

  /**
   * The pager index the viewer opened on; fallbackRect measures page distance from it, and
   * currentAvatarUrl uses it while the pager is null.
   */
  private var openedIndex = 0

  /** Ring hidden during the transition: the one of the author currently shown. */
  private var hiddenRingAuthorId: String? = null

  /** True once the open morph has finished. */
  internal var openSettled = false

  /** Guards against opening the premium screen twice. */
  private var premiumNavigationPending = false

  private fun resolveNotificationThenStart(view: View, source: StoryLaunchSource.FromNotification, openViewers: Boolean) {
    // Checks the target before and after the network call, because the account or the expiry can
    // change while it waits.
    viewLifecycleOwner.lifecycleScope.launch {
      if (!validateNotificationTarget(view, source)) return@launch
      val access = try {
        feedViewModel.resolveAccess(source.storyId)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // Any other failure shows an indefinite snackbar whose retry reruns this whole method,
        // checks included.
        Snackbar.make(view, R.string.push_v2_network_error, Snackbar.LENGTH_INDEFINITE)
          .setAction(R.string.push_v2_retry) { resolveNotificationThenStart(view, source, openViewers) }
          .show()
        return@launch
      }
      // The account or expiry may have changed while resolving.
      if (!validateNotificationTarget(view, source)) return@launch
      when (access) {
        is StoryAccess.Granted -> {
          val user = access.story
          // Exactly one matching segment is required; none or duplicates give null.
          val segment = user.segments.singleOrNull { it.id == source.storyId }
          // Three cases show the expired screen: a viewers link for a non-author, a missing
          // segment, or a positive expiry that has passed. An expiresAtMs of 0 is treated as no
          // expiry.
          if ((source.showViewers && !user.capabilities.isAuthor) || segment == null ||
            (user.expiresAtMs > 0 && user.expiresAtMs <= System.currentTimeMillis())
          ) {
            showUnavailable(view, DeniedReason.EXPIRED)
          } else {
            applyDeepLinkHints(source.storyId, openViewers)
            // Playback is limited to the single linked segment of that user.
            startPlayback(view) { listOf(user.copy(segments = listOf(segment))) }
          }
        }
        is StoryAccess.Denied -> showUnavailable(view, access.reason)
        else -> showUnavailable(view, DeniedReason.EXPIRED)
      }
    }
  }

  private fun validateNotificationTarget(view: View, source: StoryLaunchSource.FromNotification): Boolean {
    // A notification for another account shows a toast and closes the viewer; an expired
    // notification shows the unavailable screen instead.
    if (!source.belongsTo(currentPushAccountKey())) {
      Toast.makeText(requireContext(), R.string.push_v2_session_changed, Toast.LENGTH_LONG).show()
      finishWithoutSystemAnimation()
      return false
    }
    if (source.expiresAtMs <= System.currentTimeMillis()) {
      showUnavailable(view, DeniedReason.EXPIRED)
      return false
    }
    return true
  }

  /**
   * Saved in onSaveInstanceState, and set once showViewersSheet opens the sheet for a notification
   * launch.
   */
  private var notificationViewersOpened = false

  private fun resolveAccessThenStart(view: View, storyId: String) {
    viewLifecycleOwner.lifecycleScope.launch {
      // Unlike the notification path, an Unavailable result here still plays its story.
      val access = try {
        feedViewModel.resolveAccess(storyId)
      } catch (e: CancellationException) {
        throw e
      } catch (t: Exception) {
        // Any access failure degrades to the unavailable screen, which offers a close action.
        Log.w(TAG, "Story access resolve failed (network/backend) — showing unavailable", t)
        // Network or backend failures show the expired screen, which offers a close action, rather
        // than a retry.
        showUnavailable(view, DeniedReason.EXPIRED)
        return@launch
      }
      when (access) {
        is StoryAccess.Granted -> startPlayback(view) { listOf(access.story) }
        is StoryAccess.Unavailable -> startPlayback(view) { listOf(access.story) }
        is StoryAccess.Denied -> showUnavailable(view, access.reason)
        StoryAccess.NotFound -> showUnavailable(view, DeniedReason.EXPIRED)
      }
    }
  }

  private fun showUnavailable(view: View, reason: DeniedReason) {
    (childFragmentManager.findFragmentByTag(StoryViewersSheet.TAG) as? StoryViewersSheet)
      ?.dismissAllowingStateLoss()
    view.findViewById<ViewPager2>(R.id.stories_pager).visibility = View.GONE
    val stub = unavailableView
      ?: (view.findViewById<ViewStub>(R.id.story_unavailable_stub).inflate() as StoryUnavailableView)
        .also { unavailableView = it }
    stub.onClose = { closeWithMorph() }
    stub.bind(reason)
    // The newly inflated view has missed the earlier inset pass, so insets are requested for it.
    ViewCompat.requestApplyInsets(stub)
  }

  private fun startPlayback(
    view: View,
    startIndex: Int = 0,
    loadUsers: suspend () -> List<UserStory>
  ) {
    // Each call creates a new session; onDestroyView releases it.
    val session = PlayerSession(playerFactory).also { playerSession = it }
    session.setMuted(false) // stories open unmuted

    val adapter = StoriesPagerAdapter(GlideApp.with(this), session, this::currentUploadPhaseFor)
    this.adapter = adapter
    val pager = view.findViewById<ViewPager2>(R.id.stories_pager).apply {
      this.adapter = adapter
      // Keeps one neighbour page on each side bound, so swipes and the cube transform have content
      // ready.
      offscreenPageLimit = 1
      // Cube-style page switch between users.
      setPageTransformer(CubePageTransformer())
    }
    this.pager = pager
    // The hero clip wraps the pager, which is why the morphs can only run after this point.
    heroClip = StoryHeroClip(pager)
    // Overlay on the root FrameLayout for the open/close avatar flight.
    flyingAvatar = FlyingAvatarView(requireContext()).apply {
      setRequestManager(GlideApp.with(this@StoriesViewerFragment))
      setBorder(Color.WHITE, resources.displayMetrics.density)
      setFallback(ContextCompat.getDrawable(requireContext(), R.drawable.ic_fluent_person_circle_32_filled), Color.WHITE)
      visibility = View.GONE
    }.also { (view as? FrameLayout)?.addView(it, FrameLayout.LayoutParams(-1, -1)) }
    pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
      override fun onPageSelected(position: Int) {
        // The synthetic self-upload page gates the preview dwell.
        updateUploadPause()
        // The hidden ring moves only for tray-anchored viewers, after the open settles, and not
        // while closing.
        if (isClosing() || !openSettled || !anchorToTray) return
        // Hide the ring of the newly shown author so the close morph lands on it.
        val id = trayAuthorId(position) ?: return
        hiddenRingAuthorId = id
        StoryTransitionBus.setHidden(id)
      }
    })
    // The pager now exists, so a new inset pass lets the root listener pad its RecyclerView.
    ViewCompat.requestApplyInsets(view)
    // The controller is given callbacks into this fragment for navigation, overlays, errors and
    // closing; attach starts it and onDestroyView detaches it.
    val controller = StoriesPlaybackController(
      viewPager = pager,
      scope = viewLifecycleOwner.lifecycleScope,
      playerPool = session,
      vm = viewerViewModel,
      getUserAt = adapter::userAt,
      loadSegment = feedViewModel::loadSegment,
      loadReel = feedViewModel::loadReel,
      onExhausted = this::goToAdjacentUser,
      onOverlayRequest = this::onOverlayRequest,
      onCaptionLink = this::openCaptionLink,
      openAuthorProfile = this::openAuthorProfile,
      preloadImage = this::preloadStoryImage,
      onLikeFailed = this::showLikeFailed,
      onDeleteRequested = this::confirmDelete,
      showDeleteError = this::showDeleteFailed,
      showPushMuteError = this::showPushMuteFailed,
      onAnonymousBadge = {
        viewerViewModel.analytics.send(
          StoryAnalyticsEvent.ANONYMOUS_ACTION,
          "entry_point" to "viewer_badge",
          "action" to "badge"
        )
        showAnonymousViewSheet("viewer_badge")
      },
      onClose = { closeWithMorph() },
      onUploadDeleteRequested = this::deleteUpload,
      onDismissDragProgress = { progress: Float ->
        // Swipe-down drag fades the dim scrim, by at most MAX_DRAG_DIM.
        dimScrim?.alpha = 1f - progress * MAX_DRAG_DIM
      }
    )
    // The controller is attached before the users load; the adapter starts empty until submitList
    // below.
    controller.attach()
    this.controller = controller

    viewLifecycleOwner.lifecycleScope.launch {
      // Runs in the view's lifecycle scope, so the load is cancelled with the view.
      val users = loadUsers()
      adapter.submitList(users)
      if (users.isNotEmpty()) {
        // The start index is clamped to the loaded list; a tray index of 7 with 5 users starts on
        // index 4. An empty list leaves the pager empty.
        pager.setCurrentItem(startIndex.coerceIn(0, users.lastIndex), false)
      }
      updateUploadPause()
    }
    // Mirrors the pending upload's progress onto the self-upload page.
    viewLifecycleOwner.lifecycleScope.launch {
      // The flow is collected for the view's lifetime. A phase is pushed only while page 0 is the
      // synthetic upload page and its view is bound.
      uploadStore.uploads.collect { uploads ->
        if (adapter.userAt(0)?.author?.id == SELF_UPLOAD_AUTHOR_ID) {
          uploads.lastOrNull { it.localUri != null && it.status !is StoryUploadStatus.Published }
            ?.let { state -> selfSegmentView()?.setUploadPhase(uploadPhase(state)) }
        }
        updateUploadPause()
      }
    }
  }

  /** Synthetic self page for a pending upload: its local media as a single segment. */
  private fun uploadingStory(upload: StoryUploadState): UserStory {
    // A local path becomes a file URI; with no local path the URI is empty.
    val uri = upload.localUri?.let { Uri.fromFile(File(it)).toString() }.orEmpty()
    val media: StoryMedia = if (upload.isVideo) StoryMedia.Video(uri) else StoryMedia.Image(uri)
    // The segment id is prefixed with the client token. Videos get a duration of 0, and images get
    // UPLOAD_PREVIEW_DURATION_MS.
    val segment = StorySegment(
      "upload:${upload.clientToken}",
      null,
      if (upload.isVideo) SegmentMediaType.VIDEO else SegmentMediaType.IMAGE,
      if (upload.isVideo) 0L else UPLOAD_PREVIEW_DURATION_MS,
      upload.createdAt,
      content = SegmentContent.Ready(media, upload.caption),
    )
    // Marked as author so author-only actions apply to the preview page.
    return UserStory(
      author = StoryAuthor(
        id = SELF_UPLOAD_AUTHOR_ID,
        name = getString(R.string.story_my_story),
        avatarUrl = heroAvatarUrl,
      ),
      segments = listOf(segment),
      capabilities = StoryCapabilities(isAuthor = true),
    )
  }

  /** Self page first (pending upload or own story), then the tray. */
  private suspend fun selfUsers(): List<UserStory> {
    // A pending upload takes precedence over the published own story for page 0.
    val fresh = uploadStore.uploads.value.lastOrNull {
      it.localUri != null && it.status !is StoryUploadStatus.Published
    }
    if (fresh != null) {
      return listOf(uploadingStory(fresh)) + feedViewModel.loadTray()
    }
    // With neither an upload nor an own story, nothing is shown, not even the tray.
    val author = feedViewModel.myStory() ?: return emptyList()
    return listOf(author) + feedViewModel.loadTray()
  }

  /** Warms the image cache for an upcoming segment. */
  internal fun preloadStoryImage(url: String, width: Int, height: Int) {
    // Sizes that are not positive are skipped, since the preload needs real target dimensions.
    if (width <= 0 || height <= 0) return
    ProgressiveImageView.preload(GlideApp.with(this), url, width, height)
  }

  internal fun showLikeFailed() {
    view?.let { Snackbar.make(it, R.string.error_like, Snackbar.LENGTH_SHORT).show() }
  }

  /** Destructive confirm for own-segment delete. */
  internal fun confirmDelete() {
    // The dialog holds the CONTEXT_MENU overlay state; its dismiss listener resets it to NONE on
    // both cancel and confirm.
    viewerViewModel.onOverlay(OverlayState.CONTEXT_MENU)
    MaterialAlertDialogBuilder(
      requireContext(), R.style.ThemeOverlay_Story_MaterialAlertDialog
    )
      .setTitle(R.string.story_delete_title)
      .setMessage(R.string.story_delete_message)
      .setNegativeButton(R.string.cancel, null)
      .setPositiveButton(R.string.story_delete_confirm) { _, _ -> viewerViewModel.deleteCurrentSegment() }
      .setOnDismissListener { viewerViewModel.onOverlay(OverlayState.NONE) }
      .show()
  }

  internal fun showDeleteFailed() {
    view?.let { Snackbar.make(it, R.string.story_delete_failed, Snackbar.LENGTH_SHORT).show() }
  }

  internal fun showPushMuteFailed() {
    view?.let { Snackbar.make(it, R.string.story_push_mute_failed, Snackbar.LENGTH_SHORT).show() }
  }

  override fun onResume() {
    super.onResume()
    // Returning from the premium screen clears the guard, so the next locked action can open it
    // again.
    premiumNavigationPending = false
    viewerViewModel.onBackground(false)
    // The sticky subscription delivers the last download progress event as soon as the fragment
    // registers.
    if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
  }

  override fun onPause() {
    // Marks the viewer as backgrounded and stops event delivery while paused.
    viewerViewModel.onBackground(true)
    if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    super.onPause()
  }

  override fun onDestroyView() {
    // The deep-link callback captures this fragment's pager, so it is cleared with the view.
    viewerViewModel.onFirstSegmentBound = null
    unavailableView = null
    contextMenu?.dismiss()
    contextMenu = null
    // Cancelling a close morph here also runs its end listener, which calls finish.
    morphAnimator?.cancel()
    morphAnimator = null
    heroClip = null
    flyingAvatar?.recycle()
    flyingAvatar = null
    // The tray gets its ring back and loses the ring rect whenever the view goes away.
    StoryTransitionBus.setHidden(null)
    StoryTransitionBus.setCurrentRingRect(null)
    // Config changes recreate this fragment's view — don't tear down what the recreated view needs.
    if (activity?.isChangingConfigurations != true) StoryTransitionBus.setViewerActive(false)
    controller?.detach()
    controller = null
    adapter = null
    composer = null
    pager = null
    dimScrim = null
    playerSession?.release()
    playerSession = null
    if (activity?.isChangingConfigurations != true) {
      // A deleted upload's file is removed only when the viewer really closes, not on recreation;
      // failures are ignored.
      pendingUploadDeletePath?.let { runCatching { File(it).delete() } }
      pendingUploadDeletePath = null
    }
    super.onDestroyView()
  }

  private fun goToAdjacentUser(forward: Boolean) {
    val pager = pager ?: return
    // Forward past the last page closes the viewer; backward from the first page does nothing.
    val last = (pager.adapter?.itemCount ?: 0) - 1
    val target = pager.currentItem + if (forward) 1 else -1
    // Posted, so the page change happens after the controller's current callback returns.
    if (target in 0..last) pager.post { pager.setCurrentItem(target, true) } else if (forward) closeWithMorph()
  }

  /** Shared overlay-request dispatcher. */
  private fun onOverlayRequest(overlay: OverlayState) {
    // KEYBOARD, CONTEXT_MENU, VIEWERS and SHARE open UI here; every other state is ignored.
    when (overlay) {
      OverlayState.KEYBOARD -> openComposer()
      OverlayState.CONTEXT_MENU -> showContextMenu()
      OverlayState.VIEWERS -> showViewersSheet("footer")
      OverlayState.SHARE -> openForwardPicker()
      else -> Unit
    }
  }

  /** Forward picker for sharing the story to contacts. */
  private fun openForwardPicker() {
    // SHARE is set before the picker opens; onDismissForwardSheet resets it to NONE.
    viewerViewModel.onOverlay(OverlayState.SHARE)
    MultiselectForwardFragment.showBottomSheet(
      childFragmentManager,
      MultiselectForwardFragmentArgs(false, emptyList(), forceSelectionOnly = true, isForwarding = true)
    )
  }

  override fun onDismissForwardSheet() {
    viewerViewModel.onOverlay(OverlayState.NONE)
  }

  override fun onFinishForwardAction() {}

  override fun getSearchConfiguration(
    fragmentManager: FragmentManager,
    contactSearchState: ContactSearchState
  ): ContactSearchConfiguration = ContactSearchConfiguration.build {
    query = contactSearchState.query
    // Recents are listed only while there is no query; individuals and groups are always listed.
    if (query.isNullOrEmpty()) {
      addSection(
        ContactSearchConfiguration.Section.Recents(includeSelf = true, includeHeader = true)
      )
    }
    addSection(
      ContactSearchConfiguration.Section.Individuals(
        true,
        ContactSearchConfiguration.TransportType.PUSH,
        true
      )
    )
    addSection(ContactSearchConfiguration.Section.Groups(shortSummary = true))
  }

  /**
   * Caption entity navigation: `@handle` opens the profile, `#hashtag` does nothing,
   * anything else opens in the browser.
   */
  internal fun openCaptionLink(url: String) {
    when {
      // A leading @ opens that username's profile; hashtags are ignored on purpose.
      url.startsWith("@") -> requireContext().openProfile(username = url.removePrefix("@"))
      url.startsWith("#") -> Unit
      else -> CommunicationActions.openBrowserLink(requireContext(), url)
    }
  }

  /** Header author navigation: opens the profile of the current author when [authorId] matches it. */
  internal fun openAuthorProfile(authorId: String, isSelf: Boolean) {
    // When authorId is not the current page's author, the profile opens with null username and
    // chatUuid.
    val author = viewerViewModel.currentUser?.author?.takeIf { it.id == authorId }
    requireContext().openProfile(
      username = author?.username,
      isSelf = isSelf,
      forawradedUUID = author?.chatUuid
    )
  }

  /** More menu anchored to the current page's more icon. */
  private fun showContextMenu() {
    // Needs a FrameLayout root, a current segment and the more icon's rect from the controller;
    // otherwise no menu and no overlay change.
    val root = view as? FrameLayout ?: return
    val segment = viewerViewModel.currentSegment() ?: return
    if (controller?.activeMoreIconScreenRect(moreAnchor) != true) return
    viewerViewModel.onOverlay(OverlayState.CONTEXT_MENU)
    val isAuthor = viewerViewModel.isCurrentAuthor()
    val premium = viewerViewModel.isPremium
    val requesterDownloadAllowed = viewerViewModel.currentUser?.settings?.allowDownload == true
    // Save is offered for non-text media to the author, or to anyone when the author allows
    // downloads; it is locked for non-premium viewers who are not the author.
    val state = StoryContextMenu.State(
      showSave = segment.mediaType != SegmentMediaType.TEXT && (isAuthor || requesterDownloadAllowed),
      saveLocked = !isAuthor && !premium,
      showHideView = !isAuthor,
      hideViewLocked = !premium,
      showNotify = !isAuthor && viewerViewModel.currentPushNotify.available,
      notifyEnabled = viewerViewModel.currentPushNotify.enabled,
    )
    val menu = contextMenu()
    // The horizontal offset is the gap from the icon's right edge to the root's right edge, at
    // least 8 px. A root of 1080 with the icon ending at 1040 gives 40.
    val xOff = (root.width - moreAnchor.right).coerceAtLeast(8)
    menu.show(root, moreAnchor.bottom, xOff, state)
    val contentView = menu.contentView
    // Fades the menu in from the first frame it is drawn.
    contentView.doOnPreDraw {
      contentView.alpha = 0f
      contentView.animate().alpha(1f).setDuration(150).start()
    }
  }

  private fun contextMenu(): StoryContextMenu {
    // Created once and reused; its callbacks read the view model at click time, so they follow the
    // current page.
    contextMenu?.let { return it }
    val created = StoryContextMenu(requireContext()).apply {
      callback = object : StoryContextMenu.Callback {
        override fun onShare() { trackMenuClick("share"); shareStory { ShareEvent.External(it, 0L) } }
        override fun onCopyLink() { trackMenuClick("copy_link"); shareStory { ShareEvent.CopyLink(it) } }
        override fun onSave() {
          trackMenuClick("save", "locked" to (!viewerViewModel.isCurrentAuthor() && !viewerViewModel.isPremium), "media_type" to currentMediaType())
          // Authors save their own story directly; others go through the premium gate.
          if (viewerViewModel.isCurrentAuthor()) {
            downloadCurrentStory()
          } else {
            onPremiumAction("download", "save", this@StoriesViewerFragment::downloadCurrentStory)
          }
        }
        override fun onHideView() {
          trackMenuClick("hide_view", "locked" to !viewerViewModel.isPremium)
          onPremiumAction("anonymous", "hide_view") {
            showAnonymousViewSheet("more_menu")
          }
        }
        override fun onToggleNotify() {
          trackMenuClick("notify", "enabled" to !viewerViewModel.currentPushNotify.enabled)
          viewerViewModel.togglePushNotify()
        }
      }
      // Any dismissal returns the overlay state to NONE.
      setOnDismissListener { viewerViewModel.onOverlay(OverlayState.NONE) }
    }
    contextMenu = created
    return created
  }

  /**
   * Every menu event carries the entry point, the action and whether the story is the viewer's
   * own, plus any extras.
   */
  private fun trackMenuClick(action: String, vararg extra: Pair<String, Any>) = viewerViewModel.analytics.send(
    StoryAnalyticsEvent.MENU_CLICK, "entry_point" to "more_menu", "action" to action,
    "is_own_story" to viewerViewModel.isCurrentAuthor(), *extra
  )

  private fun currentMediaType(): String = when (viewerViewModel.currentSegment()?.mediaType) {
    SegmentMediaType.TEXT -> "text"
    SegmentMediaType.VIDEO -> "video"
    else -> "image"
  }

  private fun onPremiumAction(feature: String, target: String, action: () -> Unit) {
    // Premium users run the action at once. Others open the premium screen, at most once until the
    // next onResume.
    if (viewerViewModel.isPremium) {
      action()
    } else if (!premiumNavigationPending) {
      premiumNavigationPending = true
      // Only download events get extra fields, and those always mark the story as not the viewer's
      // own.
      val extra: Array<Pair<String, Any>> = if (feature == "download") {
        arrayOf("media_type" to currentMediaType(), "is_own_story" to false)
      } else {
        emptyArray()
      }
      viewerViewModel.analytics.premium(feature, "more_menu", target, *extra)
      requireContext().openPremiumActivity(1)
    }
  }

  private fun shareStory(event: (String) -> ShareEvent) {
    // With no current segment nothing is shared.
    val segment = viewerViewModel.currentSegment() ?: return
    requireContext().handleShareEvent(event(storyLink(segment.id)), childFragmentManager)
  }

  /** Public link to a story segment. */
  private fun storyLink(segmentId: String): String = "https://stories.example/stories/$segmentId"

  internal fun downloadCurrentStory() {
    val segment = viewerViewModel.currentSegment() ?: return
    // Only Ready image or video content can be saved.
    val media = (segment.content as? SegmentContent.Ready)?.media
    val item = when (media) {
      is StoryMedia.Image -> DownloadMedia(media.url, false)
      is StoryMedia.Video -> DownloadMedia(media.url, true)
      else -> null
    }
    // Only media URLs starting with http are saved, so the local file URI of an upload preview is
    // refused.
    if (item == null || !item.url.startsWith("http", ignoreCase = true)) {
      Toast.makeText(requireContext(), R.string.MyStories__unable_to_save, Toast.LENGTH_SHORT).show()
      return
    }
    // A second download is refused while the shared job is running.
    if (ContentDownloadJob.isActive()) {
      Toast.makeText(requireContext(), R.string.wait_for_anther_post, Toast.LENGTH_SHORT).show()
      return
    }
    val author = viewerViewModel.currentUser?.author
    DownloadPermissionHelper.requestIfNeeded(requireActivity()) {
      // Same key as the progress matcher below.
      val postId = segment.id.toLongOrNull() ?: segment.id.hashCode().toLong()
      pendingDownloadId = postId
      ContentDownloadJob.enqueue(
        postId = postId,
        username = author?.profileName.orEmpty(),
        userId = author?.id?.toIntOrNull() ?: 0,
        items = listOf(item),
      )
      Toast.makeText(requireContext(), R.string.story_download_started, Toast.LENGTH_SHORT).show()
    }
  }

  /** Completion/failure feedback from the shared [ContentDownloadJob] sticky progress events. */
  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  fun onDownloadProgress(event: ContentDownloadProgressEvent) {
    val progress = event.progress
    // Events from other downloads, or from before this viewer started one, are ignored.
    if (progress.postId != pendingDownloadId) return
    val messageRes = when (progress.status) {
      ContentDownloadStatus.COMPLETED -> R.string.story_download_saved
      ContentDownloadStatus.ALREADY_DOWNLOADED -> R.string.already_downloaded
      ContentDownloadStatus.FAILED -> R.string.story_download_failed
      else -> return
    }
    Toast.makeText(requireContext(), messageRes, Toast.LENGTH_SHORT).show()
    // A final result is consumed, so it is not shown again on the next register.
    EventBus.getDefault().removeStickyEvent(event)
    pendingDownloadId = null
  }

  private fun showAnonymousViewSheet(entryPoint: String) {
    // The sheet opens with the current hide-my-view setting and writes changes back to the view
    // model.
    viewerViewModel.onOverlay(OverlayState.ANONYMOUS_SHEET)
    AnonymousViewSheet.newInstance(entryPoint).apply {
      onDismissed = { viewerViewModel.onOverlay(OverlayState.NONE) }
      initialHidden = viewerViewModel.isHideMyView()
      onHiddenChange = { viewerViewModel.setHideMyView(it) }
    }.show(childFragmentManager, AnonymousViewSheet.TAG)
  }

  /** Starts at [segmentId] and optionally opens the viewers sheet once the first segment is bound. */
  private fun applyDeepLinkHints(segmentId: String?, showViewers: Boolean) {
    // Stored on the view model for playback to start at this segment.
    viewerViewModel.preferredStartSegmentId = segmentId
    if (showViewers) {
      // Posted, so the sheet opens after the first segment's binding completes.
      viewerViewModel.onFirstSegmentBound = { pager?.post { showViewersSheet("notification") } }
    }
  }

  private fun showViewersSheet(entryPoint: String) {
    // Opens only when the fragment is added, its state is not saved, the viewer is the author, and
    // no viewers sheet is already shown.
    if (!isAdded || isStateSaved || !viewerViewModel.isCurrentAuthor() || childFragmentManager.findFragmentByTag(StoryViewersSheet.TAG) != null) return
    val segment = viewerViewModel.currentSegment() ?: return
    val pendingDeepLink = StoryLaunchSource.fromBundle(arguments) as? StoryLaunchSource.FromNotification
    // For a notification launch, the target is checked again and the current segment must be the
    // linked one.
    if (pendingDeepLink != null && (!validateNotificationTarget(view ?: return, pendingDeepLink) || segment.id != pendingDeepLink.storyId)) return
    viewerViewModel.onOverlay(OverlayState.VIEWERS)
    // The view count is clamped into Int range: a negative count becomes 0 and a count above
    // Int.MAX_VALUE becomes Int.MAX_VALUE.
    StoryViewersSheet.newInstance(segment.id, segment.viewCount.coerceIn(0, Int.MAX_VALUE.toLong()).toInt(), entryPoint).apply {
      onDismissed = { viewerViewModel.onOverlay(OverlayState.NONE) }
    }.show(childFragmentManager, StoryViewersSheet.TAG)
    // Recorded, so recreation does not open the notification's viewers sheet again.
    if (pendingDeepLink != null) notificationViewersOpened = true
  }

  private fun openComposer() {
    // The composer needs a FrameLayout root to attach to.
    val root = view as? FrameLayout ?: return
    // Created lazily on first use.
    val comp = composer ?: StoryFooterComposerView(requireContext()).apply {
      callback = composerCallback
      visibility = View.GONE
      root.addView(this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
      // Rides above the IME; once the keyboard has been up, hiding it closes the composer.
      ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        // The composer is lifted by the IME height. Navigation bar padding applies only while the
        // keyboard is down, to avoid a double gap.
        v.translationY = -ime.toFloat()
        v.updatePadding(bottom = if (ime > 0) 0 else nav)
        // The composer closes on a keyboard hide only after the keyboard has been up once, so the
        // first inset pass before the IME appears does not close it.
        if (ime > 0) composerKeyboardUp = true else if (composerKeyboardUp && v.isVisible) closeComposer()
        insets
      }
      composer = this
    }
    comp.setReplyHint(getString(R.string.story_reply_to, currentAuthorName()))
    // Reset on every open, so the composer's earlier keyboard state cannot close it at once.
    composerKeyboardUp = false
    comp.visibility = View.VISIBLE
    comp.requestInput()
    viewerViewModel.onOverlay(OverlayState.KEYBOARD)
  }

  private fun closeComposer() {
    // Cleared so a later inset pass does not close the composer again.
    composerKeyboardUp = false
    composer?.let {
      it.clearInput()
      it.visibility = View.GONE
    }
    // The overlay state resets even when no composer exists.
    viewerViewModel.onOverlay(OverlayState.NONE)
  }

  private val composerCallback = object : StoryFooterComposerView.Callback {
    // A sent reply also closes the composer, clearing its input.
    override fun onSendReply(text: CharSequence) {
      viewerViewModel.sendReply(text)
      closeComposer()
    }

    override fun onReact(emoji: String) {
      // The reaction animation plays locally before the reaction is sent.
      controller?.playReaction(emoji)
      viewerViewModel.sendReaction(emoji)
      closeComposer()
    }
  }

  /**
   * An empty name when no current user is known.
   */
  private fun currentAuthorName(): String = viewerViewModel.currentUser?.author?.name.orEmpty()
}
