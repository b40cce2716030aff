package org.thoughtcrime.securesms.components.settings.app.appearance

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/** View model of the appearance settings screen, bound to the Application (Koin's appModule). */
class AppearanceSettingsViewModel(application: Application) : AndroidViewModel(application)
