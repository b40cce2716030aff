package org.thoughtcrime.securesms

import org.koin.core.context.stopKoin
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric makes a new Application for each test in one JVM, as if each test were a new process.
 * Koin's global context outlives that, and the app's Application starts Koin once per process, so
 * it is stopped before each test's Application is created.
 */
class KoinPerTest : TestEnvironmentLifecyclePlugin {
  override fun onSetupApplicationState() {
    stopKoin()
  }
}
