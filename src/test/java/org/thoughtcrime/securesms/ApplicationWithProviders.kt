package org.thoughtcrime.securesms

import android.content.ContentProvider
import android.content.pm.PackageManager
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric

/**
 * The manifest's Application (robolectric.properties names this), started as Android starts it: Robolectric 4.18
 * installs none of the content providers that the merged manifest declares (Firebase's init provider,
 * androidx.startup's ...), which the platform creates before Application.onCreate; this does, then the app starts.
 */
class ApplicationWithProviders : ApplicationContext() {
  override fun onCreate() {
    FirebaseApp.clearInstancesForTest() // a new process has no FirebaseApp yet
    packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().sortedByDescending { it.initOrder }.forEach {
      @Suppress("UNCHECKED_CAST")
      Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
    super.onCreate()
  }
}
