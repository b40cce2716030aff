/*
 * Sealed set of effects: requesting a given TransferPermission, opening one of three settings
 * screens, or finishing with a success flag.
 */
package org.elvefen.transfer.ui

import org.elvefen.transfer.domain.TransferPermission

sealed interface TransferEffect {
    data class RequestPermission(
        val permission: TransferPermission
    ) : TransferEffect

    data object OpenLocationSettings : TransferEffect

    data object OpenWifiSettings : TransferEffect

    data object OpenAppSettings : TransferEffect

    data class Finish(
        val success: Boolean
    ) : TransferEffect
}
