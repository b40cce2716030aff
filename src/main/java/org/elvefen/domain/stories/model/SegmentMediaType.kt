package org.elvefen.domain.stories.model

/** The kind of media a story segment holds. */
enum class SegmentMediaType {
    IMAGE,
    VIDEO,
    TEXT,
}
