package org.thoughtcrime.securesms.util

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Tells listeners when the app as a whole comes to the foreground or goes to the background
 * (stands in for the missing host class), following the process lifecycle.
 */
class AppForegroundObserver {

  private val listeners = CopyOnWriteArraySet<Listener>()

  @Volatile
  var isForegrounded: Boolean = false
    private set

  /** Starts following the process lifecycle; called once when the observer is made. */
  fun begin() {
    runOnMain {
      val lifecycle = ProcessLifecycleOwner.get().lifecycle
      isForegrounded = lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)
      lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) = onForeground()
        override fun onStop(owner: LifecycleOwner) = onBackground()
      })
    }
  }

  fun addListener(listener: Listener) {
    listeners.add(listener)
    if (isForegrounded) listener.onForeground() else listener.onBackground()
  }

  fun removeListener(listener: Listener) {
    listeners.remove(listener)
  }

  private fun onForeground() {
    isForegrounded = true
    listeners.forEach { it.onForeground() }
  }

  private fun onBackground() {
    isForegrounded = false
    listeners.forEach { it.onBackground() }
  }

  private fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
  }

  interface Listener {
    fun onForeground()
    fun onBackground()
  }
}
