package org.thoughtcrime.securesms

import android.app.Application
import org.elvefen.initializePaymentsV2Recovery
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.dependencies.ApplicationDependencyProvider

/**
 * The app's Application (stands in for the missing host class). It sets up the host's
 * dependencies first (their job manager knows the job factories of [org.thoughtcrime.securesms.jobs.JobManagerFactories]),
 * then starts the social layer's Koin once, then lets interrupted payments resume, which needs both.
 */
open class ApplicationContext : Application() {

  override fun onCreate() {
    super.onCreate()
    Companion.applicationContext = this
    ApplicationDependencies.init(this, ApplicationDependencyProvider(this))
    org.elvefen.init(this)
    initializePaymentsV2Recovery()
  }

  companion object {
    /** The running Application, for code that has no Context at hand. */
    lateinit var applicationContext: ApplicationContext
      private set
  }
}
