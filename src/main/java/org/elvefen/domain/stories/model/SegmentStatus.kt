package org.elvefen.domain.stories.model

/** Where an uploaded story segment stands on the server. */
enum class SegmentStatus {
    PROCESSING,
    PENDING_MODERATION,
    ACTIVE,
    REJECTED,
    FAILED,
    EXPIRED,
    UNKNOWN;

    /** The server is done with the segment: it is live, or it will never be. */
    fun isTerminal(): Boolean = this == ACTIVE || this == REJECTED || this == FAILED || this == EXPIRED
}
