package org.elvefen.authv2.data

import android.content.Context
import org.thoughtcrime.securesms.jobmanager.impl.NetworkConstraint

internal class AndroidAuthV2NetworkAvailability(context: Context) : AuthV2NetworkAvailability {
  /**
   * Keeps the application context so a short-lived Activity context is not retained.
   */
  private val appContext: Context = context.applicationContext

  // If the check itself fails, treat the network as available.
  override fun isAvailable(): Boolean = try {
    NetworkConstraint.isMet(appContext)
  } catch (e: Throwable) {
    true
  }
}
