/*
 * Gives the three reasons carried by `TransferStage.Unavailable`.
 */
package org.elvefen.transfer.domain

enum class TransferUnavailableReason {
    WIFI_DIRECT_NOT_SUPPORTED,
    WIFI_MANAGER_NOT_AVAILABLE,
    WIFI_DIRECT_NOT_AVAILABLE
}
