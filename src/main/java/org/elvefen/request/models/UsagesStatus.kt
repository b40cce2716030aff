/*
 * Maps gift usage states to integer codes, with zero being the unknown status.
 */
package org.elvefen.request.models

enum class UsagesStatus(val value: Int) {
    GiftStatusUnknown(0),
    GiftActive(1),
    GiftUsed(2),
    GiftInactive(3),
    GiftFailed(4)
}
