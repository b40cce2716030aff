package org.elvefen.events

import android.os.Handler
import android.os.Looper
import androidx.annotation.MainThread
import clientapi.events.v1.NotInterestedReason
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.ContentSource
import org.elvefen.domain.model.ContentType
import org.elvefen.events.dispatch.EventDispatcher
import org.elvefen.events.measure.ActiveItemSession
import org.elvefen.events.measure.ContentEventFactory
import org.elvefen.events.measure.OutcomeContext
import org.elvefen.events.taxonomy.ContentOrigin
import org.elvefen.events.taxonomy.MediaTypeResolver
import org.elvefen.events.taxonomy.Surface
import org.elvefen.events.taxonomy.SurfaceResolver
import org.elvefen.events.transport.NetworkTypeProvider
import org.signal.core.util.concurrent.SignalExecutors
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.recipients.RecipientId
import org.thoughtcrime.securesms.util.AppForegroundObserver

/**
 * Tracks the content-event lifecycle.
 *
 * The reporter keeps one active-item session at a time. Closed sessions are
 * submitted to the [EventDispatcher].
 *
 * All public methods run on the main thread (UI events). Off-main work — the DM
 * recipient → ServiceId conversion — is executed explicitly on the bounded I/O
 * executor.
 */
class ContentEventReporter internal constructor(
  private val dispatcher: EventDispatcher,
  private val networkTypeProvider: NetworkTypeProvider,
  private val flags: EventsFeatureFlags
) {

  /** Snapshot of the most recently resolved item activation, for outcome events. */
  data class Activation(
    val screenId: Long,
    val item: ContentItem,
    val contentType: ContentType,
    val source: ContentSource,
    val origin: ContentOrigin,
    val surface: Surface
  )

  /**
   * Timer runnables run on the main looper, the same thread as the public methods, so the fields
   * need no locking.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /** The active-item session (at most one at a time). */
  private var session: ActiveItemSession? = null

  /** Last activated item — feeds outcome events (share/hide/not-interested). */
  private var lastActivation: Activation? = null

  /** Pending "open-and-leave" impression confirmation. */
  private var impressionPending: Runnable? = null

  /**
   * Backgrounding the app ends the active session as if the item went inactive.
   */
  init {
    ApplicationDependencies.getAppForegroundObserver().addListener(object : AppForegroundObserver.Listener {
      override fun onForeground() = Unit

      override fun onBackground() {
        closeSession()
      }
    })
  }

  /** The item's media entered the active band on [screenId]. */
  @MainThread
  fun onItemActive(
    screenId: Long,
    item: ContentItem,
    contentType: ContentType,
    source: ContentSource,
    origin: ContentOrigin,
    surface: Surface
  ) {
    // Only post-shaped items with a positive id are reportable.
    if (item.post.target != null || item.post.id <= 0L) return
    val activation = Activation(screenId, item, contentType, source, origin, surface)
    // Stored even when collection is off, so resume and outcome calls can use it once activate()
    // accepts it.
    lastActivation = activation
    activate(activation)
  }

  /** The item left the active band. */
  @MainThread
  fun onItemInactive(screenId: Long, contentId: Long) {
    val current = session ?: return
    // A late callback for another screen or item must not close the current session.
    if (current.screenId != screenId || current.contentId != contentId) return
    closeSession()
  }

  /** Playback advanced [deltaMs] on the active item. */
  @MainThread
  fun onPlaybackDelta(screenId: Long, contentId: Long, deltaMs: Long, contentDurationMs: Long?) {
    session(screenId, contentId)?.addPlayback(deltaMs, contentDurationMs)
  }

  @MainThread
  fun onLoopCompleted(screenId: Long, contentId: Long) {
    session(screenId, contentId)?.onLoopCompleted()
  }

  @MainThread
  fun onFirstFrame(screenId: Long, contentId: Long) {
    session(screenId, contentId)?.onFirstFrame()
  }

  @MainThread
  fun onPlaybackError(screenId: Long, contentId: Long) {
    session(screenId, contentId)?.onPlaybackError()
  }

  @MainThread
  fun onBuffering(screenId: Long, contentId: Long, active: Boolean) {
    session(screenId, contentId)?.onBuffering(active)
  }

  @MainThread
  fun onSharedToDm(contentId: Long, recipientIds: List<String>) {
    val context = activationFor(contentId)?.toContext() ?: return
    if (recipientIds.isEmpty()) return
    // The timestamp is taken on the main thread at share time, not when the background conversion
    // reaches each recipient.
    val now = System.currentTimeMillis()

    // Recipient resolution runs off-main. The context and time captured above are reused for every
    // recipient.
    SignalExecutors.BOUNDED_IO.execute {
      for (recipientId in recipientIds) {
        // Conversion runs off-main; skip groups / unresolvable recipients.
        val serviceId = runCatching {
          val recipient = Recipient.resolved(RecipientId.from(recipientId))
          if (recipient.isGroup) null else recipient.serviceId.orElse(null)?.toString()
        }.getOrNull()

        // Groups, recipients without a service id, and failed conversions produce no event.
        if (serviceId.isNullOrEmpty()) continue
        dispatcher.submit(ContentEventFactory.shareToDm(context, serviceId, now))
      }
    }
  }

  @MainThread
  fun onExternalShareCompleted(contentId: Long) {
    val activation = activationFor(contentId) ?: return
    dispatcher.submit(ContentEventFactory.shareExternal(activation.toContext(), System.currentTimeMillis()))
  }

  @MainThread
  fun onHidePost(contentId: Long) {
    activationFor(contentId)?.let { dispatcher.submit(ContentEventFactory.hidePost(it.toContext(), System.currentTimeMillis())) }
    // Only the outcome context is dropped. Any running session closes through the normal paths.
    forgetDismissedActivation(contentId)
  }

  @MainThread
  fun onNotInterested(contentId: Long) {
    activationFor(contentId)?.let {
      dispatcher.submit(
        ContentEventFactory.notInterested(it.toContext(), NotInterestedReason.NOT_INTERESTED_REASON_GENERIC, System.currentTimeMillis())
      )
    }
    forgetDismissedActivation(contentId)
  }

  /** Drops the last activation if it belongs to the dismissed item. */
  private fun forgetDismissedActivation(contentId: Long) {
    if (lastActivation?.item?.post?.id == contentId) {
      lastActivation = null
    }
  }

  /** The screen was paused: close its session. */
  @MainThread
  fun onScreenPaused(screenId: Long) {
    // lastActivation is kept so onScreenResumed can start a fresh session for the same item.
    if (lastActivation?.screenId == screenId || session?.screenId == screenId) closeSession()
  }

  @MainThread
  fun onScreenResumed(screenId: Long) {
    val activation = lastActivation ?: return
    // Resuming creates a new session with a new activation time and impression timer. It does not
    // continue the old one.
    if (activation.screenId == screenId && session == null) {
      activate(activation)
    }
  }

  /** The screen is gone: flush the session and drop the outcome context. */
  @MainThread
  fun onScreenClosed(screenId: Long) {
    if (session?.screenId == screenId) closeSession()
    if (lastActivation?.screenId != screenId) return
    closeSession()
    // Dropped after closing so later outcome or resume calls for this screen do nothing.
    lastActivation = null
  }

  private fun activate(activation: Activation) {
    if (!flags.collecting) return

    // The previous session is flushed, or silently dropped if it was still unconfirmed, before the
    // new one replaces it.
    closeSession()
    val post = activation.item.post
    val provenance = activation.item.provenance
    val newSession = ActiveItemSession(
      screenId = activation.screenId,
      contentId = post.id,
      contentType = if (activation.contentType == ContentType.REELS) {
        clientapi.events.v1.ContentType.CONTENT_TYPE_REEL
      } else {
        clientapi.events.v1.ContentType.CONTENT_TYPE_POST
      },
      mediaType = MediaTypeResolver.resolve(post),
      placement = SurfaceResolver.resolve(activation.surface, activation.source, activation.origin, provenance.source),
      networkType = networkTypeProvider.current(),
      pagePosition = provenance.pagePosition,
      requestId = provenance.requestId,
      feedVersion = provenance.feedVersion,
      startedAtWallMs = System.currentTimeMillis()
    )
    session = newSession

    // Open-and-leave guard: only a session still active after ACTIVATION_CONFIRM_MS
    // earns an impression confirmation. If the session closes before the timer
    // fires, the timer is cancelled and no view is recorded.
    val pending = Runnable {
      // Cleared before submitting so that a later closeSession sees no pending timer and records
      // the view.
      impressionPending = null
      // A timer from a replaced session must not confirm the current one. Identity, not equality,
      // tells them apart.
      if (session === newSession) {
        dispatcher.submit(ContentEventFactory.impression(newSession))
      }
    }
    impressionPending = pending
    mainHandler.postDelayed(pending, ACTIVATION_CONFIRM_MS)
  }

  private fun session(screenId: Long, contentId: Long): ActiveItemSession? {
    val current = session ?: return null
    // Playback signals for anything but the active screen and item are ignored.
    if (current.screenId != screenId || current.contentId != contentId) return null
    return current
  }

  private fun activationFor(contentId: Long): Activation? {
    if (!flags.collecting) return null
    val activation = lastActivation ?: return null
    // Outcome events need the item that is still the last activation and a positive id. Other ids
    // yield null and nothing is sent.
    if (activation.item.post.id != contentId || contentId <= 0L) return null
    return activation
  }

  private fun Activation.toContext(): OutcomeContext {
    val post = item.post
    val provenance = item.provenance
    return OutcomeContext(
      contentId = post.id,
      contentType = if (contentType == ContentType.REELS) {
        clientapi.events.v1.ContentType.CONTENT_TYPE_REEL
      } else {
        clientapi.events.v1.ContentType.CONTENT_TYPE_POST
      },
      mediaType = MediaTypeResolver.resolve(post),
      placement = SurfaceResolver.resolve(surface, source, origin, provenance.source),
      networkType = networkTypeProvider.current(),
      requestId = provenance.requestId,
      feedVersion = provenance.feedVersion,
      pagePosition = provenance.pagePosition
    )
  }

  private fun closeSession() {
    val current = session ?: return
    session = null

    // While the confirmation timer is still pending, the session closed within
    // ACTIVATION_CONFIRM_MS, so it is dropped without close() or a view event. Only sessions whose
    // impression already fired reach the view path below.
    impressionPending?.let {
      mainHandler.removeCallbacks(it)
      impressionPending = null
      return
    }

    current.close()
    dispatcher.submit(ContentEventFactory.view(current, System.currentTimeMillis()))
  }

  companion object {
    /** Minimum continuous on-band time before open-and-leave counts an impression. */
    private const val ACTIVATION_CONFIRM_MS = 200L
  }
}
