package org.thoughtcrime.securesms.contacts.sync

import android.content.Context

/** The app-wide contact sync service (one per app, Koin's appModule), over the app's Context. */
class ContactSyncService(val context: Context)
