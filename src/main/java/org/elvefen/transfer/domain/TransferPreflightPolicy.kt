/*
 * Decides from the platform API level and a device-state snapshot whether a transfer can start, or
 * which single blocker to report. Checks run in a fixed order and the first failure wins:
 * permission, then location services (only below API 33), then Wi-Fi Direct support and Wi-Fi
 * manager presence, then Wi-Fi being on, then Wi-Fi Direct availability.
 */
package org.elvefen.transfer.domain

object TransferPreflightPolicy {
    /**
     * API level 33 is where the required permission switches and location services stop being
     * checked.
     */
    const val ANDROID_13_API: Int = 33

    /**
     * For example, 33 or higher gives NEARBY_WIFI_DEVICES and 32 gives LOCATION.
     */
    fun requiredPermission(sdkInt: Int): TransferPermission =
        if (sdkInt >= ANDROID_13_API) {
            TransferPermission.NEARBY_WIFI_DEVICES
        } else {
            TransferPermission.LOCATION
        }

    fun requiresLocationServices(sdkInt: Int): Boolean = sdkInt < ANDROID_13_API

    fun evaluate(
        sdkInt: Int,
        snapshot: TransferPreflightSnapshot,
    ): TransferPreflightResult {
        val permission = requiredPermission(sdkInt)
        // A REQUIRED_PERMISSION_NOT_GRANTED availability counts as a missing permission even when
        // permissionGranted is true.
        if (!snapshot.permissionGranted || snapshot.wifiDirectAvailability == WifiDirectAvailability.REQUIRED_PERMISSION_NOT_GRANTED) {
            return TransferPreflightResult.PermissionRequired(permission)
        }
        // For example, at sdk 30 with location off, the result is LocationServicesDisabled even if
        // Wi-Fi is also off.
        if (requiresLocationServices(sdkInt) && !snapshot.locationServicesEnabled) {
            return TransferPreflightResult.LocationServicesDisabled
        }

        // A missing feature or Wi-Fi manager is reported as Unavailable before the Wi-Fi enabled
        // flag is looked at.
        return when (snapshot.wifiDirectAvailability) {
            WifiDirectAvailability.FEATURE_NOT_AVAILABLE -> TransferPreflightResult.Unavailable(
                TransferUnavailableReason.WIFI_DIRECT_NOT_SUPPORTED,
            )
            WifiDirectAvailability.WIFI_MANAGER_NOT_AVAILABLE -> TransferPreflightResult.Unavailable(
                TransferUnavailableReason.WIFI_MANAGER_NOT_AVAILABLE,
            )
            else -> when {
                snapshot.wifiDirectAvailability == WifiDirectAvailability.FEATURE_NOT_AVAILABLE ->
                    TransferPreflightResult.Unavailable(
                        TransferUnavailableReason.WIFI_DIRECT_NOT_SUPPORTED,
                    )
                snapshot.wifiDirectAvailability == WifiDirectAvailability.WIFI_MANAGER_NOT_AVAILABLE ->
                    TransferPreflightResult.Unavailable(
                        TransferUnavailableReason.WIFI_MANAGER_NOT_AVAILABLE,
                    )
                // Wi-Fi being off outranks Wi-Fi Direct being unavailable, and only AVAILABLE
                // gives Ready.
                !snapshot.wifiEnabled -> TransferPreflightResult.WifiDisabled
                snapshot.wifiDirectAvailability == WifiDirectAvailability.AVAILABLE -> TransferPreflightResult.Ready
                snapshot.wifiDirectAvailability == WifiDirectAvailability.WIFI_DIRECT_NOT_AVAILABLE ->
                    TransferPreflightResult.Unavailable(TransferUnavailableReason.WIFI_DIRECT_NOT_AVAILABLE)
                else -> TransferPreflightResult.PermissionRequired(permission)
            }
        }
    }
}
