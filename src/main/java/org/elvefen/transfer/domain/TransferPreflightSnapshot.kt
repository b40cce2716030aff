/*
 * Device state that TransferPreflightPolicy.evaluate reads to pick a preflight result.
 */
package org.elvefen.transfer.domain

data class TransferPreflightSnapshot(
    val permissionGranted: Boolean,
    val locationServicesEnabled: Boolean,
    val wifiEnabled: Boolean,
    val wifiDirectAvailability: WifiDirectAvailability,
)
