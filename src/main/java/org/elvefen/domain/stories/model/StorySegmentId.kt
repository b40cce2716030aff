package org.elvefen.domain.stories.model

/**
 * Prefix for a segment id assigned locally on upload.
 */
const val UPLOAD_SEGMENT_PREFIX = "upload:"

/**
 * True for a non-empty segment id that is not a local upload id
 * (see [UPLOAD_SEGMENT_PREFIX]).
 */
fun String.isServerSegmentId(): Boolean =
    isNotEmpty() && !startsWith(UPLOAD_SEGMENT_PREFIX)
