/*
 * Names which of the two devices in a transfer this side plays.
 */
package org.elvefen.transfer.domain

enum class TransferRole {
    NEW_DEVICE,
    OLD_DEVICE
}
