/*
 * Lists five availability results: AVAILABLE, plus four feature, manager, permission or service
 * cases.
 */
package org.elvefen.transfer.domain

enum class WifiDirectAvailability {
    AVAILABLE,
    FEATURE_NOT_AVAILABLE,
    WIFI_MANAGER_NOT_AVAILABLE,
    REQUIRED_PERMISSION_NOT_GRANTED,
    WIFI_DIRECT_NOT_AVAILABLE
}
