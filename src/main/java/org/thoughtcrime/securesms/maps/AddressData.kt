package org.thoughtcrime.securesms.maps

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A place picked on [PlacePickerActivity]: its coordinates and its address as written. */
@Parcelize
data class AddressData(
  val latitude: Double,
  val longitude: Double,
  val address: String?
) : Parcelable
