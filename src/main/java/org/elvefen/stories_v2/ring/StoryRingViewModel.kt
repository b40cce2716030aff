package org.elvefen.stories_v2.ring

import android.graphics.Rect
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import org.elvefen.domain.stories.usecase.GetMyStoryUseCase
import org.elvefen.domain.stories.usecase.GetUserReelUseCase
import org.elvefen.stories_v2.StoryLaunchSource

/**
 * Turns story ring taps into [StoryLaunchSource] emissions for the viewer.
 *
 * The VM exposes [open] for the launch source, [loadingAuthorId] for the
 * spinner and [error] when resolving a tap fails.
 */
class StoryRingViewModel(
    private val getUserReel: GetUserReelUseCase,
    private val getMyStory: GetMyStoryUseCase,
) : ViewModel() {

    /** A tap on a ring, carrying the avatar and its on-screen bounds. */
    sealed interface Tap {
        val avatarUrl: String?
        val hero: Rect
        val loadingId: String

        data class User(
            val authorId: String,
            override val avatarUrl: String?,
            override val hero: Rect,
        ) : Tap {
            override val loadingId: String get() = authorId
        }

        data class SelfTap(
            val selfId: String,
            override val avatarUrl: String?,
            override val hero: Rect,
        ) : Tap {
            override val loadingId: String get() = selfId
        }
    }

    /**
     * With no replay, a launch source emitted while nobody collects is lost. The one extra slot
     * lets tryEmit succeed while a collector is still busy.
     */
    private val _open = MutableSharedFlow<StoryLaunchSource>(extraBufferCapacity = 1)
    val open: SharedFlow<StoryLaunchSource> = _open.asSharedFlow()

    private val _loadingAuthorId = MutableStateFlow<String?>(null)
    /** The loading id of the tap whose resolve has outlasted the spinner
     * delay, or null. Cleared once that tap has been handled. */
    val loadingAuthorId: StateFlow<String?> = _loadingAuthorId.asStateFlow()

    private val _error = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** Fires when resolving a tap failed. */
    val error: SharedFlow<Unit> = _error.asSharedFlow()

    /**
     * tryEmit never suspends, and a tap that finds the one-slot buffer full is dropped.
     */
    private val taps = MutableSharedFlow<Tap>(extraBufferCapacity = 1)

    init {
        // Runs for the whole life of the VM. viewModelScope stops the collector when the VM is
        // cleared.
        viewModelScope.launch {
            // collectLatest cancels any in-flight resolve when a new tap
            // arrives.
            taps.collectLatest { tap ->
                coroutineScope {
                    // The spinner shows only if the resolve hasn't returned
                    // by the time the delay fires.
                    val spinnerJob = launch {
                        // If the resolve finishes first, the finally block cancels this job and
                        // the spinner never shows.
                        delay(SPINNER_DELAY_MS)
                        _loadingAuthorId.value = tap.loadingId
                    }
                    try {
                        val source = resolve(tap) ?: return@coroutineScope
                        // Cancelled before emitting, so the spinner cannot appear after the viewer
                        // has already been opened.
                        spinnerJob.cancel()
                        _open.tryEmit(source)
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        // Cancelled (e.g. by a new tap) — do not fire [error].
                        throw e
                    } catch (_: Exception) {
                        // Uses tryEmit, so with the single buffer slot already full this error is
                        // dropped, not queued.
                        _error.tryEmit(Unit)
                    } finally {
                        spinnerJob.cancel()
                        // Clears only the id this tap set, so a spinner showing another tap's id
                        // is never cleared here.
                        if (_loadingAuthorId.value == tap.loadingId) {
                            _loadingAuthorId.value = null
                        }
                    }
                }
            }
        }
    }

    /** Loads the tapped author's reel (or the own story) and builds the
     * launch source from the tap geometry. Failures propagate to the
     * caller. */
    private suspend fun resolve(tap: Tap): StoryLaunchSource? = when (tap) {
        is Tap.User -> {
            // The result is discarded. The call only has to succeed, and a throw reaches the error
            // branch.
            getUserReel(tap.authorId)
            StoryLaunchSource.FromUser(
                userId = tap.authorId,
                heroLeft = tap.hero.left,
                heroTop = tap.hero.top,
                heroRight = tap.hero.right,
                heroBottom = tap.hero.bottom,
                avatarUrl = tap.avatarUrl,
            )
        }
        is Tap.SelfTap -> {
            // As for a user tap, only success matters. A throw becomes an [error] emission.
            getMyStory()
            StoryLaunchSource.FromSelf(
                heroLeft = tap.hero.left,
                heroTop = tap.hero.top,
                heroRight = tap.hero.right,
                heroBottom = tap.hero.bottom,
                avatarUrl = tap.avatarUrl,
                authorId = tap.selfId,
            )
        }
    }

    /**
     * Entry from the row's tap handler: emits a [Tap.User] into the
     * collector. Empty author ids are ignored.
     */
    fun openStory(authorId: String, avatarUrl: String?, hero: Rect) {
        if (authorId.isEmpty()) return
        taps.tryEmit(Tap.User(authorId, avatarUrl, hero))
    }

    /**
     * Counterpart of [openStory] for the own story: emits a [Tap.SelfTap].
     * Empty self ids are ignored.
     */
    fun openSelfStory(selfId: String, avatarUrl: String?, hero: Rect) {
        if (selfId.isEmpty()) return
        taps.tryEmit(Tap.SelfTap(selfId, avatarUrl, hero))
    }

    private companion object {
        /** Delay before `loadingAuthorId` is set, so a fast resolve never
         * flashes a spinner. */
        private const val SPINNER_DELAY_MS = 50L
    }
}
