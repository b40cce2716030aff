package org.elvefen.domain.stories.model

/** Media kind of one story segment. */
enum class SegmentMediaType { IMAGE, VIDEO, TEXT }
