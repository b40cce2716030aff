package org.elvefen.events.measure

import clientapi.events.v1.ContentType
import clientapi.events.v1.MediaType
import org.elvefen.events.taxonomy.Placement

/** Envelope context for outcome events (shares, hides, not-interested). */
data class OutcomeContext(
    val contentId: Long,
    val contentType: ContentType,
    val mediaType: MediaType,
    val placement: Placement,
    val networkType: String,
    val requestId: String?,
    val feedVersion: String?,
    val pagePosition: Int?,
)
