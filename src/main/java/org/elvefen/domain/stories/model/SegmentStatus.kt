package org.elvefen.domain.stories.model

/** Server-side processing state of a published segment. */
enum class SegmentStatus { ACTIVE, PROCESSING, PENDING_MODERATION, REJECTED, FAILED, EXPIRED, UNKNOWN }
