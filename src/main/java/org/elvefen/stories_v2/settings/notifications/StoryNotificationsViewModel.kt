package org.elvefen.stories_v2.settings.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.elvefen.domain.stories.usecase.SetStoriesPushUseCase

/**
 * Backs the Story notifications settings screen. Owns the app-side pref
 * (via [prefs]) and reports a failed toggle back to the caller through [errors].
 */
class StoryNotificationsViewModel(
  private val prefs: StoryNotificationPreferences,
  private val setStoriesPush: SetStoriesPushUseCase
) : ViewModel() {

  val enabled: StateFlow<Boolean> = prefs.enabled

  /**
   * One buffer slot lets tryEmit succeed without suspending while a collector is busy. With no
   * collector, the signal is dropped.
   */
  private val _errors = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
  val errors: SharedFlow<Unit> = _errors.asSharedFlow()

  fun setEnabled(on: Boolean) {
    // Skips a repeat request when the pref already holds this value.
    if (prefs.enabled.value == on) return
    prefs.setEnabled(on) // optimistic — flips the switch now
    viewModelScope.launch {
      val ok = try {
        setStoriesPush(on)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        false
      }
      if (!ok) {
        prefs.setEnabled(!on) // roll the switch back
        _errors.tryEmit(Unit)
      }
    }
  }
}
