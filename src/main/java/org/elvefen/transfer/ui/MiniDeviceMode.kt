/*
 * Private enum of four modes, visible only within this file.
 */
package org.elvefen.transfer.ui

private enum class MiniDeviceMode {
    SOURCE,
    ACCEPT,
    DATA,
    RECEIVING
}
