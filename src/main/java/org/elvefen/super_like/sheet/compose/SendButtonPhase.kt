package org.elvefen.super_like.sheet.compose

/**
 * Phases of the send button.
 */
internal enum class SendButtonPhase {
    /**
     * Declaration order fixes each phase's ordinal, so reordering entries changes those values.
     */
    Countdown,
    Send,
    Sending,
    Sent,

}
