package org.thoughtcrime.securesms

import android.content.ContentProvider
import android.content.pm.PackageManager
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import org.robolectric.Robolectric

/**
 * The manifest's Application (robolectric.properties names this), started as Android starts it: Robolectric 4.18
 * installs none of the content providers that the merged manifest declares (Firebase's init provider,
 * androidx.startup's ...), which the platform creates before Application.onCreate; this does, then the app starts.
 */
class ApplicationWithProviders : ApplicationContext() {
  override fun onCreate() {
    // A new process has no FirebaseApp yet, nor a signed-in Firebase user.
    FirebaseApp.clearInstancesForTest()
    FirebaseAuth.getInstance().signOut()
    packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().sortedByDescending { it.initOrder }.forEach {
      @Suppress("UNCHECKED_CAST")
      Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
    super.onCreate()
  }
}
