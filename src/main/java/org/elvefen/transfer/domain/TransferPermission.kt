package org.elvefen.transfer.domain

/**
 * The permission named in a PermissionDenied event.
 */
internal enum class TransferPermission {
  LOCATION,
  NEARBY_WIFI_DEVICES
}
