package org.thoughtcrime.securesms

import androidx.compose.ui.platform.AndroidUiDispatcher
import org.greenrobot.eventbus.EventBus
import org.koin.core.context.stopKoin
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric makes a new Application for each test in one JVM, as if each test were a new process.
 * Process-wide state outlives that: Koin's global context (the app's Application starts Koin once per
 * process), EventBus's sticky events, subscribers (screens of earlier tests) and main-thread poster (which waits
 * for its own message to the main looper before it sends another, so one cleared with the looper stops every later
 * background post to ThreadMode.MAIN), the live recipients by id (ids restart with each database, and a LiveData
 * whose posted value Robolectric cleared with the looper never posts again), and Compose's main-thread
 * dispatcher, which would wait forever for a frame or message it asked for before Robolectric cleared the
 * main looper (its screens then no longer recompose). All are cleared before each test's Application is created.
 */
class NewProcessPerTest : TestEnvironmentLifecyclePlugin {
  override fun onSetupApplicationState() {
    stopKoin()
    // Only a bus the app made: one made here, before the first test's main looper, would post ThreadMode.MAIN events on the poster's thread.
    (EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.get(null) as EventBus?)?.let { bus ->
      bus.removeAllStickyEvents()
      (EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }.get(bus) as Map<*, *>).keys.toList().forEach(bus::unregister)
      val poster = EventBus::class.java.getDeclaredField("mainThreadPoster").apply { isAccessible = true }.get(bus)
      poster.javaClass.getDeclaredField("handlerActive").apply { isAccessible = true }.setBoolean(poster, false)
    }
    (Class.forName("org.thoughtcrime.securesms.recipients.LiveRecipientCache").getDeclaredField("recipients").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    val main = AndroidUiDispatcher::class.java.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
    if (main.isInitialized()) {
      val dispatcher = (main.value as kotlin.coroutines.CoroutineContext)[kotlin.coroutines.ContinuationInterceptor]!!
      fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
      listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { field(it).setBoolean(dispatcher, false) }
      (field("toRunTrampolined").get(dispatcher) as MutableCollection<*>).clear()
      (field("toRunOnFrame").get(dispatcher) as MutableList<*>).clear()
    }
  }
}
