/*
 * Pairs a feed post with its provenance and derives a recommendation context only for for-you and
 * reels content.
 */
package org.elvefen.domain.model

/** A feed post plus where it came from. */
data class ContentItem(
  val post: Post,
  val provenance: ContentProvenance = ContentProvenance.UNKNOWN,
)

internal fun ContentProvenance.toRecommendationContext(): RecommendationContext? =
  if (source != ContentProvenanceSource.FOR_YOU && source != ContentProvenanceSource.REELS) {
    null
  } else {
    RecommendationContext.from(requestId = requestId, pagePosition = pagePosition)
  }

/**
 * Delegates to the provenance, so any other source yields null.
 */
internal fun ContentItem.recommendationContext(): RecommendationContext? =
  provenance.toRecommendationContext()
