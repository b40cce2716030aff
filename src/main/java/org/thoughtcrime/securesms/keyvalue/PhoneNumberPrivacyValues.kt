package org.thoughtcrime.securesms.keyvalue

import androidx.core.content.edit

/** Whether others can find this account by its phone number (part of [SignalStore]). */
object PhoneNumberPrivacyValues {

  private const val KEY_LISTING_MODE = "phoneNumberPrivacy.listingMode"

  var phoneNumberListingMode: PhoneNumberListingMode
    get() = PhoneNumberListingMode.valueOf(SignalStore.prefs().getString(KEY_LISTING_MODE, PhoneNumberListingMode.LISTED.name)!!)
    set(value) = SignalStore.prefs().edit { putString(KEY_LISTING_MODE, value.name) }

  enum class PhoneNumberListingMode {
    LISTED,
    UNLISTED;

    val isDiscoverable: Boolean
      get() = this == LISTED
  }
}
