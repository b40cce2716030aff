package org.thoughtcrime.securesms.dependencies

import android.app.Application
import okhttp3.OkHttpClient
import org.thoughtcrime.securesms.net.DeviceTransferBlockingInterceptor
import org.thoughtcrime.securesms.jobmanager.JobManager
import org.thoughtcrime.securesms.push.SignalServiceNetworkAccess
import org.thoughtcrime.securesms.util.AppForegroundObserver
import org.whispersystems.signalservice.api.SignalServiceAccountManager

/**
 * The host's holder of app-wide objects (stands in for the missing host class). The Application
 * calls [init] first in onCreate, with a [Provider] that makes the objects that need the app's own
 * classes ([ApplicationDependencyProvider]: the job manager with the job factories). The objects
 * are made on first use and belong to that Application, so a later [init] with another
 * Application (a new test) starts them afresh.
 */
object ApplicationDependencies {

  @Volatile
  private var application: Application? = null
  private var provider: Provider? = null

  private var jobManager: JobManager? = null
  private var appForegroundObserver: AppForegroundObserver? = null
  private var okHttpClient: OkHttpClient? = null

  @JvmStatic
  @Synchronized
  fun init(application: Application, provider: Provider) {
    if (this.application === application) return
    jobManager?.shutdown()
    this.application = application
    this.provider = provider
    jobManager = null
    appForegroundObserver = null
    okHttpClient = null
  }

  @JvmStatic
  fun isInitialized(): Boolean = application != null

  @JvmStatic
  fun getApplication(): Application =
    application ?: throw IllegalStateException("ApplicationDependencies.init() was not called")

  @JvmStatic
  @Synchronized
  fun getJobManager(): JobManager =
    jobManager ?: requireNotNull(provider) { "ApplicationDependencies.init() was not called" }.provideJobManager().also {
      jobManager = it
      it.beginJobLoop()
    }

  @JvmStatic
  @Synchronized
  fun getAppForegroundObserver(): AppForegroundObserver =
    appForegroundObserver ?: AppForegroundObserver().also {
      appForegroundObserver = it
      it.begin()
    }

  @JvmStatic
  @Synchronized
  fun getOkHttpClient(): OkHttpClient =
    okHttpClient ?: OkHttpClient.Builder()
      .dns(SignalServiceNetworkAccess.DNS)
      .addInterceptor(DeviceTransferBlockingInterceptor.getInstance())
      .build()
      .also { okHttpClient = it }

  /** The registered account's calls to the chat server, with the credentials stored at the time of each call. */
  @JvmStatic
  fun getSignalServiceAccountManager(): SignalServiceAccountManager = SignalServiceAccountManager(getApplication())

  /** Makes the app-wide objects that depend on the app's own classes. */
  interface Provider {
    fun provideJobManager(): JobManager
  }
}
