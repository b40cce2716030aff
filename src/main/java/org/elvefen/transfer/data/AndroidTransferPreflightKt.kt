package org.elvefen.transfer.data

import android.location.LocationManager
import android.os.Build

import org.elvefen.transfer.domain.WifiDirectAvailability
import org.signal.devicetransfer.WifiDirect

@Suppress("DEPRECATION")
internal fun LocationManager.isLocationAvailable(): Boolean {
  // isLocationEnabled exists only from API 28 (P). Before that, location counts as on when either
  // the GPS or the network provider is enabled.
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    isLocationEnabled
  } else {
    isProviderEnabled(LocationManager.GPS_PROVIDER) ||
      isProviderEnabled(LocationManager.NETWORK_PROVIDER)
  }
}

/**
 * One-to-one mapping. The when has no else, so a new AvailableStatus value will not compile until
 * it is mapped here.
 */
internal fun WifiDirect.AvailableStatus.toDomain(): WifiDirectAvailability {
  return when (this) {
    WifiDirect.AvailableStatus.AVAILABLE -> WifiDirectAvailability.AVAILABLE
    WifiDirect.AvailableStatus.FEATURE_NOT_AVAILABLE -> WifiDirectAvailability.FEATURE_NOT_AVAILABLE
    WifiDirect.AvailableStatus.WIFI_MANAGER_NOT_AVAILABLE -> WifiDirectAvailability.WIFI_MANAGER_NOT_AVAILABLE
    WifiDirect.AvailableStatus.REQUIRED_PERMISSION_NOT_GRANTED -> WifiDirectAvailability.REQUIRED_PERMISSION_NOT_GRANTED
    WifiDirect.AvailableStatus.WIFI_DIRECT_NOT_AVAILABLE -> WifiDirectAvailability.WIFI_DIRECT_NOT_AVAILABLE
  }
}
