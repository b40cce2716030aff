package org.elvefen.request.models

/**
 * One page of recommended users.
 */
data class RecommendationUsers(val data: List<Recommendations>?)
