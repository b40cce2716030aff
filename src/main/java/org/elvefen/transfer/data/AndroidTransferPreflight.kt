/*
 * Collects the device state needed before a device transfer: the runtime permission, location
 * services, Wi-Fi on/off and Wi-Fi Direct availability. These go into a TransferPreflightSnapshot,
 * which TransferPreflightPolicy.evaluate turns into the result together with the SDK level. The
 * policy also chooses which permission the SDK level requires, and the companion maps that domain
 * permission to its manifest string. Two extensions bridge platform APIs: one reads location state
 * across API levels, and the other maps WifiDirect's status enum onto the domain enum.
 */
package org.elvefen.transfer.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build

import androidx.core.content.ContextCompat

import org.elvefen.transfer.domain.TransferPermission
import org.elvefen.transfer.domain.TransferPreflightPolicy
import org.elvefen.transfer.domain.TransferPreflightResult
import org.elvefen.transfer.domain.TransferPreflightSnapshot
import org.elvefen.transfer.domain.WifiDirectAvailability
import org.signal.devicetransfer.WifiDirect

class AndroidTransferPreflight(context: Context) {
  /**
   * Holds the application context, so an Activity passed in is not retained by this object.
   */
  private val appContext = context.applicationContext

  fun inspect(): TransferPreflightResult {
    val sdkInt = Build.VERSION.SDK_INT
    val requiredPermission = TransferPreflightPolicy.requiredPermission(sdkInt)
    val permissionName = permissionName(requiredPermission)
    // Below M (API 23), permissions are granted at install time, so they count as granted without
    // a check.
    val hasRequiredPermission = sdkInt < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(appContext, permissionName) == PackageManager.PERMISSION_GRANTED
    // getSystemService may return null. Below, a missing manager counts as disabled through the ==
    // true comparisons.
    val locationManager = ContextCompat.getSystemService(appContext, LocationManager::class.java)
    val wifiManager = ContextCompat.getSystemService(appContext, WifiManager::class.java)

    return TransferPreflightPolicy.evaluate(
      sdkInt = sdkInt,
      snapshot = TransferPreflightSnapshot(
        permissionGranted = hasRequiredPermission,
        locationServicesEnabled = locationManager?.isLocationAvailable() == true,
        wifiEnabled = wifiManager?.isWifiEnabled == true,
        wifiDirectAvailability = WifiDirect.getAvailability(appContext).toDomain()
      )
    )
  }

  companion object {
    /**
     * The when is exhaustive, so a new TransferPermission value won't compile until it is mapped
     * here.
     */
    fun permissionName(permission: TransferPermission): String = when (permission) {
      TransferPermission.LOCATION -> Manifest.permission.ACCESS_FINE_LOCATION
      TransferPermission.NEARBY_WIFI_DEVICES -> Manifest.permission.NEARBY_WIFI_DEVICES
    }
  }
}

@Suppress("DEPRECATION")
internal fun LocationManager.isLocationAvailable(): Boolean {
  // From P (API 28) one flag reports location state. Earlier, location counts as on if either the
  // GPS or the network provider is enabled.
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    isLocationEnabled
  } else {
    isProviderEnabled(LocationManager.GPS_PROVIDER) ||
      isProviderEnabled(LocationManager.NETWORK_PROVIDER)
  }
}

/**
 * One-to-one mapping; the exhaustive when forces a new platform status to be mapped.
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
