/*
 * Gives each transfer stage an optional time limit in milliseconds. Only four waiting stages get
 * one.
 */
package org.elvefen.transfer.domain

object TransferTimeoutPolicy {
    const val PREPARING_TIMEOUT_MILLIS = 30_000L
    const val SEARCHING_TIMEOUT_MILLIS = 90_000L
    const val CONNECTING_TIMEOUT_MILLIS = 60_000L
    const val WAITING_FOR_OTHER_DEVICE_TIMEOUT_MILLIS = 120_000L

    /**
     * Searching yields 90_000 ms, or 90 seconds. Every other stage, such as Transferring or
     * Failed, falls to `else` and yields null.
     */
    fun timeoutMillis(stage: TransferStage): Long? {
        return when (stage) {
            TransferStage.Preparing -> PREPARING_TIMEOUT_MILLIS
            TransferStage.Searching -> SEARCHING_TIMEOUT_MILLIS
            TransferStage.Connecting -> CONNECTING_TIMEOUT_MILLIS
            TransferStage.WaitingForOtherDevice -> WAITING_FOR_OTHER_DEVICE_TIMEOUT_MILLIS
            else -> null
        }
    }
}
