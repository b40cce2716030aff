package org.thoughtcrime.securesms.dependencies

import android.app.Application
import org.thoughtcrime.securesms.jobmanager.JobManager
import org.thoughtcrime.securesms.jobs.JobManagerFactories

/** The app's [ApplicationDependencies.Provider] (stands in for the missing host class). */
class ApplicationDependencyProvider(private val application: Application) : ApplicationDependencies.Provider {

  override fun provideJobManager(): JobManager =
    JobManager(application, JobManagerFactories.getJobFactories())
}
