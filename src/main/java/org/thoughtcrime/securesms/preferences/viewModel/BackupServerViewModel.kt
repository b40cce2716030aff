package org.thoughtcrime.securesms.preferences.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/** View model of the backup server preference, bound to the Application (Koin's appModule). */
class BackupServerViewModel(application: Application) : AndroidViewModel(application)
