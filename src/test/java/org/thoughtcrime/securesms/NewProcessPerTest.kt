package org.thoughtcrime.securesms

import org.greenrobot.eventbus.EventBus
import org.koin.core.context.stopKoin
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric makes a new Application for each test in one JVM, as if each test were a new process.
 * Process-wide state outlives that: Koin's global context (the app's Application starts Koin once per
 * process) and EventBus's sticky events. Both are cleared before each test's Application is created.
 */
class NewProcessPerTest : TestEnvironmentLifecyclePlugin {
  override fun onSetupApplicationState() {
    stopKoin()
    EventBus.getDefault().removeAllStickyEvents()
  }
}
