/*
 * Permissions whose denial is reported through the PermissionDenied transfer event.
 */
package org.elvefen.transfer.domain

enum class TransferPermission {
  LOCATION,
  NEARBY_WIFI_DEVICES
}
