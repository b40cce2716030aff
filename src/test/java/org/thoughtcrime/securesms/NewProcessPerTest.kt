package org.thoughtcrime.securesms

import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import org.greenrobot.eventbus.EventBus
import org.koin.core.context.stopKoin
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric makes a new Application for each test in one JVM, as if each test were a new process.
 * Process-wide state outlives that: Koin's global context (the app's Application starts Koin once per
 * process), EventBus's sticky events, and Compose's main-thread dispatcher, which would wait ever after for
 * a frame or a task it had posted as the last test ended (Robolectric drops them with that test's looper
 * queue), so that no screen of a later test would change. All are cleared before each test's Application.
 */
class NewProcessPerTest : TestEnvironmentLifecyclePlugin {
  override fun onSetupApplicationState() {
    stopKoin()
    EventBus.getDefault().removeAllStickyEvents()
    val main = AndroidUiDispatcher::class.java.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
    if (main.isInitialized()) {
      val dispatcher = (main.value as CoroutineContext)[ContinuationInterceptor]!!
      fun field(name: String) = dispatcher.javaClass.getDeclaredField(name).apply { isAccessible = true }
      listOf("toRunTrampolined", "toRunOnFrame").forEach { (field(it).get(dispatcher) as MutableCollection<*>).clear() }
      listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { field(it).setBoolean(dispatcher, false) }
    }
  }
}
