package org.thoughtcrime.securesms.util

import android.app.Activity
import android.content.res.Configuration
import java.util.Locale
import org.thoughtcrime.securesms.keyvalue.SettingsValues
import org.thoughtcrime.securesms.keyvalue.SignalStore

/**
 * Shows an activity in the language chosen in the app's settings (stands in for the missing host
 * class). [onCreate] applies it; [onResume] recreates the activity when the choice has changed
 * since. The system choice leaves the device language.
 */
class DynamicLanguage {

  private var currentLanguage: String? = null

  fun onCreate(activity: Activity) {
    currentLanguage = SignalStore.settings().language
    setContextLocale(activity, currentLanguage!!)
  }

  fun onResume(activity: Activity) {
    if (currentLanguage != SignalStore.settings().language) {
      activity.recreate()
    }
  }

  private fun setContextLocale(activity: Activity, language: String) {
    if (language == SettingsValues.LANGUAGE_SYSTEM) return
    val locale = Locale.forLanguageTag(language)
    Locale.setDefault(locale)
    val resources = activity.resources
    val configuration = Configuration(resources.configuration)
    configuration.setLocale(locale)
    @Suppress("DEPRECATION")
    resources.updateConfiguration(configuration, resources.displayMetrics)
  }
}
