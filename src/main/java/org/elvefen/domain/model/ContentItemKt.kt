@file:JvmName("ContentItemKt")

package org.elvefen.domain.model

/**
 * Only FOR_YOU and REELS provenance yields a recommendation context; every other source gives
 * null.
 */
internal fun ContentProvenance.toRecommendationContext(): RecommendationContext? =
  if (source != ContentProvenanceSource.FOR_YOU && source != ContentProvenanceSource.REELS) {
    null
  } else {
    RecommendationContext.from(requestId = requestId, pagePosition = pagePosition)
  }

internal fun ContentItem.recommendationContext(): RecommendationContext? =
  provenance.toRecommendationContext()
