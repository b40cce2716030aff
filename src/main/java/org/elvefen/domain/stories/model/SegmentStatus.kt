package org.elvefen.domain.stories.model

/** Where an uploaded story segment stands on the server. */
enum class SegmentStatus {
    PROCESSING,
    PENDING_MODERATION,
    ACTIVE,
    REJECTED,
    FAILED,
    EXPIRED,
    UNKNOWN,
}
