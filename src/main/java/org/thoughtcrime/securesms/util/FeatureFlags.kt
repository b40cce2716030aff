package org.thoughtcrime.securesms.util

import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies

/**
 * Remote-config feature flags. A flag has the value that Firebase Remote Config fetched for its
 * key, else (nothing fetched, or Firebase not set up) its default.
 */
object FeatureFlags {

  private const val LINK_PROFILE_SOURCE = "android.linkProfileSource"

  /** Whether chat recipients take their names and avatars from their LINK social profiles. */
  @JvmStatic
  fun linkProfileSource(): Boolean = getBoolean(LINK_PROFILE_SOURCE, true)

  private fun getBoolean(key: String, defaultValue: Boolean): Boolean {
    if (FirebaseApp.getApps(ApplicationDependencies.getApplication()).isEmpty()) return defaultValue
    val value = FirebaseRemoteConfig.getInstance().getValue(key)
    return if (value.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) value.asBoolean() else defaultValue
  }
}
