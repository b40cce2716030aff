@file:JvmName("ReactionRepositoryImplKt")

package org.elvefen.data.repository

import clientapi.reactions.v1.LikeRequest

import org.elvefen.domain.model.RecommendationContext

fun createLikeRequest(
    reactionKey: String,
    recommendationContext: RecommendationContext?,
): LikeRequest {
    // A null context gives an empty recommendationRequestId and a null pagePosition; otherwise the
    // context is rebuilt through RecommendationContext.from.
    val normalizedContext = recommendationContext?.let {
        RecommendationContext.from(it.requestId, it.pagePosition)
    }
    return LikeRequest(
        reaction = reactionKey,
        request_id = normalizedContext?.requestId ?: "",
        page_position = normalizedContext?.pagePosition,
    )
}
