package org.thoughtcrime.securesms.components.settings.app.help.viewmodel

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel

/** View model of the help settings screen, over the analytics preferences (Koin's appModule). */
class HelpSettingsViewModel(val analyticsPrefs: SharedPreferences) : ViewModel()
