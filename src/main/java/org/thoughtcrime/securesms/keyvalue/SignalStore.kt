package org.thoughtcrime.securesms.keyvalue

import android.content.SharedPreferences
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies

/**
 * The host's key-value settings store (stands in for the missing host class). Every value lives in
 * the app's SharedPreferences file [FILE_NAME], read and written on each access, so a fresh
 * Application (e.g. a new Robolectric test) starts from an empty store.
 */
object SignalStore {

  const val FILE_NAME = "signal-key-value-store"

  internal fun prefs(): SharedPreferences =
    ApplicationDependencies.getApplication().getSharedPreferences(FILE_NAME, 0)

  @JvmStatic
  fun account(): AccountValues = AccountValues

  @JvmStatic
  fun settings(): SettingsValues = SettingsValues

  @JvmStatic
  fun misc(): MiscellaneousValues = MiscellaneousValues

  @JvmStatic
  fun phoneNumberPrivacy(): PhoneNumberPrivacyValues = PhoneNumberPrivacyValues
}
